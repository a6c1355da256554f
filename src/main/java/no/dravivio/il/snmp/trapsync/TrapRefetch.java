package no.dravivio.il.snmp.trapsync;

import java.util.Calendar;
import java.util.Map;

import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConstants;
import no.dravivio.il.snmp.Trap;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.il.snmp.strategy.AbstractMappingStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

import org.apache.log4j.Category;

/**
 * Class to refetch an alarm after a sequence of lost SNMP traps. Subclasses
 * supply the trap log class, trap enterprise, attributes, oids and sequence
 * number attribute.
 */
public abstract class TrapRefetch extends AbstractMappingStrategy {
    /**
     * setParams must be called before use; isConnected and both fetch methods dereference
     * snmpResource.
     */
    protected static Category cat = Category.getInstance("snmp.trapsync.TrapRefetch");

    protected static final String ATTR_ALARMTYPE = "AlarmType";
    /**
     * The trap log instance is this prefix plus the sequence number. For example, seqNr 42 gives
     * "seq:42".
     */
    protected String TRAPLOG_OID = "seq:";
    protected String SEQNO_OID = "seq";

    protected TrapMapper mapper; // forward mapper
    protected RID rid; // RID of NE
    protected String ip; // agent address used for refetched traps
    protected ManagedResource snmpResource;

    /**
     * return managed bean objectname for cached push attributes
     */
    public abstract Object get(MOID mbean, String attribute, MappingEntry entry, boolean supressError,
            SnmpAdapter adapter);

    /**
     * MOC of trap logger
     *
     * @return String
     */
    public abstract String getTrapLogClass();

    /**
     * trap enterprise
     */
    public abstract String getTrapEnterprise();

    /**
     * OIDs of the trap variables. These values are used by the refetchAlarm()
     * method when building the trap.
     *
     * @return String[]
     */
    public abstract String[] getTrapOids();

    /**
     * Attributes of trap logger to read when refetching one alarm. Must include
     * the AlarmType attribute.
     */
    public abstract String[] getTrapLogAttributes();

    /**
     * @return name of the sequence number attribute, "LastTrapNumber"
     */
    public String getSeqNoAttribute() {
        return "LastTrapNumber";
    }

    /**
     * set parameters for this trap refetcher
     *
     * @param mapper the mapper to use for mapping the Trap
     * @param rid    RID for this NE
     * @param ip     IP address
     */
    public void setParams(TrapMapper mapper, RID rid, String ip, ManagedResource snmpResource) {
        if (cat.isDebugEnabled()) {
            cat.debug("TrapRefetch( " + rid + "/" + ip + " ) " + this.getClass());
        }
        this.mapper = mapper;
        this.rid = rid;
        this.ip = ip;
        this.snmpResource = snmpResource;
    }

    /**
     * @return last alarm sequence number as assigned by the switch itself.
     */
    public long getLastSequenceNumber() {
        // Returns -1 when not connected, on SystemException, on a null result, or when the result
        // is neither Long nor Integer.
        MOID moid = new MOID(getTrapLogClass(), this.SEQNO_OID, rid);
        Object result = null;
        if (isConnected()) {
            try {
                result = snmpResource.getAttribute(moid, getSeqNoAttribute(), true);
            } catch (SystemException se) {
                cat.warn("getLastSequenceNumber", se);
            }
        }
        if (result == null)
            return -1;
        else if (result instanceof Long) {
            return ((Long) result).longValue();
        } else if (result instanceof Integer) {
            return ((Integer) result).longValue();
        } else {
            cat.error("getLastSequenceNumber returned wrong class:" + result.getClass().getName());
            return -1;
        }
    } // getLastSequenceNumber()

    /**
     * @return last alarm sequence number as assigned by the switch itself.
     */
    public long getLastSequenceNumber(OID oid) {
        // The oid is ignored; every OID shares the one trap log counter.
        return getLastSequenceNumber();
    }

    /**
     * @param oid not used; delegates to refetchAlarm(long)
     * @return Alarm, or null if refetch failed
     */
    public Notification refetchAlarm(long seqNr, OID oid) {
        // The oid is ignored.
        return this.refetchAlarm(seqNr);
    }

    /**
     * Refetch an alarm by its sequence number.
     *
     * @param seqNr sequence number of alarm to be refetched
     * @return Alarm, or null if refetch failed
     */
    public Notification refetchAlarm(long seqNr) {
        if (cat.isDebugEnabled()) {
            cat.debug("refetchAlarm( " + seqNr + " )");
        }

        Notification n = null;
        MOID moid = new MOID(getTrapLogClass(), TRAPLOG_OID + seqNr, rid);
        AttributeList al = null;

        if (isConnected()) {
            try {
                // RemoteException and CommunicationException are logged at debug level, and
                // anything else at error level. Every failure leaves al null, so the method
                // returns null.
                al = snmpResource.getAttributes(moid, getTrapLogAttributes(), true);
            } catch (RemoteException re) {
                if (cat.isDebugEnabled()) {
                    cat.debug("Unable to refetch alarm (" + seqNr + "). Got exeption.", re);
                }
            } catch (CommunicationException ce) {
                if (cat.isDebugEnabled()) {
                    cat.debug("Unable to refetch alarm (" + seqNr + "). Got exeption.", ce);
                }
            } catch (Exception ex) {
                cat.error("Unable to refetch alarm (" + seqNr + "). Got exeption.", ex);
            }
        } else {
            cat.debug("Unable to refetch alarm (" + seqNr + "). Adapter not connected.");
        }

        if (al == null || al.isEmpty()) {
            return null;
        }
        // Values are placed by position. getTrapLogAttributes() and getTrapOids() must list their
        // items in matching order. The number of returned attributes must not exceed the number of
        // OIDs.
        Object[] values = new Object[getTrapOids().length];
        Object[] attribs = al.toArray();

        // Values are placed in the same order as the attributes were returned
        for (int i = 0; i < attribs.length; i++) {
            if (attribs[i] instanceof Attribute) {
                Attribute a = (Attribute) attribs[i];
                values[i] = a.getValue();
            }
        }

        int specTrap = 1;
        // AlarmType must be among getTrapLogAttributes(), or this lookup has nothing to read.
        Attribute a = al.getAttribute(ATTR_ALARMTYPE);
        // An AttributeOperationException value means the log holds no entry for seqNr. It returns
        // null quietly; any other exception is logged as an error.
        if (a.getValue() instanceof Exception) {
            if (a.getValue() instanceof AttributeOperationException) {
                if (cat.isDebugEnabled()) {
                    cat.debug("tried to refetch non-existing alarm");
                }
                return null;
            }
            cat.error("Got Exception from getAttribute. (seqnr=" + seqNr + ")", (Exception) a.getValue());
            return null;
        }

        // Only AlarmType values 1 to 3 pass through as the specific trap; any other value keeps
        // the default of 1.
        switch (a.getIntValue()) {
            case 1:
                specTrap = 1;
                break;
            case 2:
                specTrap = 2;
                break;
            case 3:
                specTrap = 3;
                break;
        }

        // Remove AlarmType from the attribute list
        al.remove(ATTR_ALARMTYPE);

        // For an enterprise-specific trap, specTrap and the enterprise set below identify the
        // trap.
        Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, specTrap, ip, ip, getTrapOids(), values, Calendar.getInstance().getTime(), 0, null);
        trap.setEnterprise(getTrapEnterprise());

        // Without a mapper the refetch yields null even when the log entry was read.
        if (mapper != null) {
            n = mapper.mapTrap(trap, rid);
        } else {
            cat.error("Mapper is null");
            n = null;
        }

        return n;
    }

    /**
     * fulfill superclass contract
     */
    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        if (cat.isDebugEnabled()) {
            cat.debug("createEntry: " + mbean + ", " + attribute + ", " + fields);
        }

        return new MappingEntry(attribute, this);
    } // createEntry

    public String toString() {
        return "<TrapRefetch for rid " + rid + ">";
    }

    public RID getRID() {
        return rid;
    }

    public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
        if (cat.isDebugEnabled()) {
            cat.debug("getOID: " + mbean + ", " + attribute + ", " + entry);
        }

        // Not supported for this strategy; it always throws.
        throw new java.lang.UnsupportedOperationException("Method getOID() not implemented.");
    } // getOID

    public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value,
            boolean supressError, Object context) throws AttributeOperationException {
        if (cat.isDebugEnabled()) {
            cat.debug("set: " + moid + ", " + attribute + ", " + entry);
        }

        // Not supported for this strategy; it always throws.
        throw new java.lang.UnsupportedOperationException("Method set() not  implemented.");
    } // set

    public boolean isConnected() {
        return snmpResource.isConnected();
    }
}
