package no.dravivio.il.snmp;

import java.util.Calendar;

import no.dravivio.common.Env;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;

import org.apache.log4j.Category;

/**
 * Abstract class common for all trapmapping classes.<br/>
 * Maps traps to AlarmNotification, EventNotification or
 * ProtectionSwitchNotification.
 */

public abstract class AbstractTrapMapper extends ConfigContainerImpl implements TrapMapper {
    protected static Category cat = Category.getInstance("mgt.snmp.AbstractTrapMapper");

    protected boolean mapNatives = true;  // include native values in the notifications, Default: true

    // Holder for all trapmapper util objects, loaded from configuration in the constructor
    protected SnmpTrapMapperData dataHolder = null;


    //Keynumbers for different traptypes
    protected static final int TRAP_ALARM_RAISED = 1;
    protected static final int TRAP_ALARM_CLEARED = 2;
    protected static final int TRAP_ALARM_EVENT = 3;
    protected static final int TRAP_DEVICE_STATUS = 4;
    protected static final int TRAP_DEVICE_AVC = 5;



    /**
     * <b>AlarmIntlayers:</b>
     * Default value, always used if no others are specified, all parts of
     * the generated OID is included.
     */

    public static final int DEFAULT = 1;

    /**
     * <b>AlarmIntlayers:</b>
     * Alarm type where affected MO is on slot level. OID is generated accordingly
     * OID = {TRAPCLASS}.NEID.S.SLOTNO.CARDID
     */

    public static final int S_TYPE = 2;

    /**
     * <b>AlarmIntlayers:</b>
     * Alarm type where affected MO is on port level. OID is generated accordingly
     * OID = {TRAPCLASS}.NEID.P.SLOTNO.PORTNO.CARDID
     */

    public static final int P_TYPE = 3;

    /**
     * <b>AlarmIntlayers:</b>
     * Alarm type where affected MO is on slot and port level. OID is generated accordingly
     * OID = {TRAPCLASS}.NEID.SP.SLOTNO.PORTNO.CARDID
     */

    public static final int SP_TYPE = 4;

    /**
     * <b>AlarmIntlayers:</b>
     * Alarm type where affected MO is on cbklm level(ShelfTypeMO). OID is generated accordingly:
     * OID = {TRAPCLASS}.NEID.CBKLM.shelfType.CABINET.BUILDING.KAT.LOC.FLOOR.MDF.CARDID
    */


    public static final int CBKLM_TYPE = 5;

    /**
     * <b>AlarmIntlayers:</b>
     * Alarm type requested to be created with DCC ID in cardid
     * OID = {TRAPCLASS}.NEID.CARDID
     */

    public static final int DCC_TYPE = 6;


    /**
     * <b>AlarmIntlayers:</b>
     * Alarm where affected MO is on slot level, but more precise info about equipment
     * can be fetched from the traps.
     * OID = {TRAPCLASS}.SLOT
     */

    public static final int CON_S_TYPE = 7;

    /**
     * <b>AlarmIntlayers:</b>
     * Alarm where affected MO is on port level, but more precise info about equipment
     * can be fetched from the traps.
     * OID = {TRAPCLASS}.SLOT.PORT
     */

    public static final int CON_P_TYPE = 8;


    /**
     * <b>AlarmIntlayers:</b>
     * Alarm where affected MO is on CBKLM level, but more precise info about equipment
     * can be fetched from the traps.
     * OID = {TRAPCLASS}.CBKLM
     */

    public static final int CON_CBKLM_TYPE = 9;





    /**
     * Loads the mapping data for the given id from the "trapcfg" configuration.
     */

    public AbstractTrapMapper(String id) {
        initMappingRules();
        ConfigManager confmgr = ConfigManager.Default.lookup();
        ConfigTypeManager typemgr = confmgr.getTypeManager("trapcfg");
        dataHolder = (SnmpTrapMapperData) typemgr.getContainer(id, true);
        seqNrGenerator = SequenceNumberGenerator.getInstance();
    }

    protected SequenceNumberGenerator seqNrGenerator;



    /** Resolve MBean classname as string to actual MOID if class is known in OSS.
     *  (NE sepcific classes should be extracted if necessary).
     */

    protected abstract MOID resolveSource(String sourceMBean, Trap trap, RID cn);

    /**
     * Performs tasks common to all TrapMappers.
     * Specialize the createAlarm/createEvent methods for customized notifications.
     */

    public Notification mapTrap(Trap trap, RID rid) {
        if (trap == null || rid == null) {
            cat.error("Illegal argument.");
            return null;
        }

        if (isAvc(trap)) {
            return null;
        }

        if (isAlarm(trap)) {
            return mapAlarm(trap, rid);
        } else if (isPSEvent(trap)) {
            return mapPSEvent(trap, rid);
        } else {
            return mapEvent(trap, rid);
        }
    }


    // Protect methods from now on


    protected boolean isAvc(Trap trap) {

        if (trap.getGenericTrapType() == SnmpConstants.ENTERPRISESPECIFIC) {
            return trap.getSpecificTrapType() == TRAP_DEVICE_AVC;
        } else {
            return false;
        }
    }


    protected boolean isAlarm(Trap trap) {
        if (trap.getGenericTrapType() == SnmpConstants.ENTERPRISESPECIFIC) {
            // if there is an entry in the mapping file
            if (trap.getSpecificTrapType() == TRAP_ALARM_EVENT) {
                return dataHolder.isEventAsAlarm(trap);  // Event type

            } else if (trap.getSpecificTrapType() == TRAP_DEVICE_STATUS) {
                return false;   // device status type

            }
            return true;  // other enterprise-specific traps map to Alarms
        }
        return true;
    }

    protected boolean isPSEvent(Trap trap) {
        if (trap.getGenericTrapType() == SnmpConstants.ENTERPRISESPECIFIC && trap.getSpecificTrapType() == TRAP_ALARM_EVENT && dataHolder.isEventAsPSEvent(trap)) {
            return true;
        }
        return false;
    }


    protected AlarmNotification mapAlarm(Trap trap, RID rid) {

            if (!dataHolder.hasAlarmMapping(trap)) {
                if (!dataHolder.hasEventMapping(trap)) {
                    cat.error("Unable to map alarm, no entry found for key " + dataHolder.getMappingKey(trap));
                    cat.error(trap.debugToString());
                } else {
                    cat.error("Alarm was defined as event in config (" + dataHolder.getMappingKey(trap) + ")");
                }
                return createAlarm(trap, rid, null, "1.1.1");
            }
            MOID theSource = resolveSource(dataHolder.getAlarmMBean(trap), trap, rid);
            return createAlarm(trap, rid, theSource, dataHolder.getAlarmId(trap));

    }


    /**
     * Create a default Alarm. If source is null, default alarmpoint will be used (used to map all unknown traps to alarms,
     * so they can be reported on the same way as events, or during debugging of mapping etc...)
     */

    protected AlarmNotification createAlarm(Trap trap, RID rid, MOID theSource, String almId) {

        if (theSource == null) {
            theSource = dataHolder.getDefaultAlarmPoint(rid);
            theSource = additionalAlarmPointInfo(trap, theSource);
        }
        AlarmNotification an = AlarmNotificationFactory.createNotification(theSource, seqNrGenerator.getSequnceNumber());
        an.setSeverity(getSeverity(trap));
        an.setAlarmId(almId);

        an.setProbCauseQual(dataHolder.getDescription(trap));
        if (mapNatives) {
            an.setNativeValues(dataHolder.getNativeValues(trap));
        }
        an.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
        an.setNeTimeStamp(dataHolder.getTimeStamp(trap));

        setLocation(an, trap, rid);
        setLayerRate(an, trap, theSource);
        setMeMoid(an, trap, rid);
        setDefinedAggregation(an, trap, rid);
        setAdditionalText(an, trap);

        Number val = (Number) trap.getVariableValue(dataHolder.getConstant("NE_SEQ_NUMBER"));

        if (val != null) {
            an.setNeSequenceNumber(val.longValue());
        }

        return an;
    }

    protected void setAdditionalText(AlarmNotification an, Trap trap) {
        String add_txt_key;

        try{
            add_txt_key = dataHolder.getConstant("TRAP_ALARM_ADDITIONAL_TEXT");
        }catch(Exception e){
            cat.warn("Unable to set additional text field.",e);
            add_txt_key = null;
        }

        if(add_txt_key != null){
            String add_txt = (String) trap.getVariableValue(add_txt_key);
            if(add_txt != null && add_txt.length() > 0){
                an.setAdditionalText(add_txt);
            }
        }

    }

    protected void setDefinedAggregation(AlarmNotification an, Trap trap, RID rid) {
        MOID source = (MOID) an.getSource();

        an.setDefinedAggregation(source);
    }



    protected void setLocation(AlarmNotification an, Trap trap, RID rid) {
        int slot = 0;
        int port = 0;

        if (dataHolder.getAffectedMoClass(trap) > DEFAULT) {
            slot = dataHolder.getAffectedSlotNumber(trap);
            port = dataHolder.getAffectedPortNumber(trap);

        } else {
            slot = dataHolder.getSlotNumber(trap);
            port = dataHolder.getPortNumber(trap);
        }

        // CBKLM is only set by subclasses overriding getCBKLM
        String cbklm = getCBKLM(trap);

        an.setLocation(new AlarmLocation(slot, port, cbklm));
    }

    protected void setLayerRate(AlarmNotification an, Trap trap, MOID resolvedSrc) {
        LayerRate lr = null;
        int lr_val = dataHolder.getLayerRate(trap);

        if (lr_val > 0) {
            try{
                lr = LayerRate.from_short((short) lr_val);
            }catch(IllegalArgumentException iae){
                cat.warn("Unable to resolve LayerRate:" + iae.getMessage());
            }
        }

        // If not set by config, use the layerrate of the resolved source
        if (lr == null) {
            lr = dataHolder.getLayerRate(resolvedSrc);
        }

        an.setLayerRate(lr);
    }

    protected void setMeMoid(AlarmNotification an, Trap trap, RID rid) {
        an.setMeMoid(dataHolder.getRootMoid(rid));
    }

    protected Severity getSeverity(Trap trap) {
        return dataHolder.getSeverity(trap);
    }   

    /**
     * Returns the CBKLM location; not implemented by default, subclasses may override.
     */
     
     protected String getCBKLM(Trap trap){
         return null;
     }



    protected Notification mapEvent(Trap trap, RID rid) {
        if (!dataHolder.hasEventMapping(trap)) {
            if (!dataHolder.hasAlarmMapping(trap)) {
                cat.error("Unable to map event, no entry found for key " + dataHolder.getMappingKey(trap));
            } else {
                cat.error("Event was defined as alarm in configuration (" + dataHolder.getMappingKey(trap) + ")");
            }
            return createEvent(trap, rid, null, "2.1.1");
        }
        MOID theSource = resolveSource(dataHolder.getEventMBean(trap), trap, rid);
        return createEvent(trap, rid, theSource, dataHolder.getEventId(trap));
    }


    protected EventNotification createEvent(Trap trap, RID rid, MOID source, String evId) {
        if (source == null) {
            source = dataHolder.getDefaultEventPoint(rid);
            source = additionalEventPointInfo(trap, source);
        }


        EventNotification en;
        long seq = seqNrGenerator.getSequnceNumber();
        String descr = dataHolder.getDescription(trap);
        en = new EventNotification(source, seq);
        en.setEventId(evId);
        en.setDescription(descr);

        en.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
        en.setNeTimeStamp(dataHolder.getTimeStamp(trap));

        if (mapNatives) {
            en.setNativeValues(dataHolder.getNativeValues(trap));
        }

        MOID rootMoid = dataHolder.getRootMoid(rid);
        rootMoid = additionalEventPointInfo(trap, rootMoid);

        en.setMeMoid(rootMoid);

        Number val = (Number) trap.getVariableValue(dataHolder.getConstant("NE_SEQ_NUMBER"));

        if (val != null) {
            en.setNeSequenceNumber(val.longValue());
        }

        return en;
    }



    protected Notification mapPSEvent(Trap trap, RID rid) {
        if (!dataHolder.hasPSEventMapping(trap)) {
            if (!dataHolder.hasAlarmMapping(trap) && !dataHolder.hasEventMapping(trap)) {
                cat.error("Unable to map protection switch event, no entry found for key " + dataHolder.getMappingKey(trap));
            } else if (dataHolder.hasAlarmMapping(trap)) {
                cat.error("Protection switch event was defined as alarm in configuration (" + dataHolder.getMappingKey(trap) + ")");
            } else if (dataHolder.hasEventMapping(trap)) {
                cat.error("Protection switch event was defined as event in configuration (" + dataHolder.getMappingKey(trap) + ")");
            }
            return createPSEvent(trap, rid, null, "2.50.1");
        }
        MOID theSource = resolveSource(dataHolder.getPSEventMBean(trap), trap, rid);
        return createPSEvent(trap, rid, theSource, dataHolder.getPSEventId(trap));
    }


    protected ProtectionSwitchNotification createPSEvent(Trap trap, RID rid, MOID source, String evId) {
        if (source == null) {
            source = dataHolder.getDefaultEventPoint(rid);
            source = additionalEventPointInfo(trap, source);
        }


        ProtectionSwitchNotification psn;
        long seq = seqNrGenerator.getSequnceNumber();
        String descr = dataHolder.getDescription(trap);
        psn = new ProtectionSwitchNotification(source, seq);
        psn.setSwitchId(evId);
        psn.setDescription(descr);
        psn.setSwitchType(dataHolder.getPSType(trap));

        psn.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
        psn.setNeTimeStamp(dataHolder.getTimeStamp(trap));

        if (mapNatives) {
            psn.setNativeValues(dataHolder.getNativeValues(trap));
        }

        MOID rootMoid = dataHolder.getRootMoid(rid);
        rootMoid = additionalEventPointInfo(trap, rootMoid);

        psn.setMeMoid(rootMoid);

        Number val = (Number) trap.getVariableValue(dataHolder.getConstant("NE_SEQ_NUMBER"));

        if (val != null) {
            psn.setNeSequenceNumber(val.longValue());
        }

        return psn;
    }




    protected MOID additionalAlarmPointInfo(Trap trap, MOID alPoint) {
        return alPoint;
    }

    protected MOID additionalEventPointInfo(Trap trap, MOID evPoint) {
        return evPoint;
    }

    private void initMappingRules() {
        mapNatives = !Env.getInstance().getBoolean("trapmapping.excludeNativeValues");
    }
}
