package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Severity;

/**
 * The data of one trap mapper (the "trapcfg" config container). A trap is looked up by its
 * mapping key (see getMappingKey) in the alarm, protection switch and event mappings; each
 * mapping is a map of fields: "mbean" (the class named to resolveSource), "id" (alarm, event or
 * switch id), and optionally "description", "severity", "moClass" (AbstractTrapMapper.DEFAULT,
 * S_TYPE, ...), "layerRate" and "psType". The trap variables that carry the key, severity,
 * description, slot and port are named by role (setVariableOid).
 */
public class SnmpTrapMapperData extends ConfigContainerImpl {

    /** Variable role: the value is the mapping key of an enterprise-specific trap. */
    public static final String KEY = "key";
    /** Variable role: the value is looked up in the severities (addSeverity). */
    public static final String SEVERITY = "severity";
    /** Variable role: the value is the description. */
    public static final String DESCRIPTION = "description";
    /** Variable role: slot number. */
    public static final String SLOT = "slot";
    /** Variable role: port number. */
    public static final String PORT = "port";
    /** Variable role: slot number of the affected object. */
    public static final String AFFECTED_SLOT = "affectedSlot";
    /** Variable role: port number of the affected object. */
    public static final String AFFECTED_PORT = "affectedPort";

    private String enterprise;
    private final Map<String, String> constants = new HashMap<String, String>();
    private final Map<String, String> variableOids = new HashMap<String, String>();
    private final Map<String, Map> alarms = new HashMap<String, Map>();
    private final Map<String, Map> events = new HashMap<String, Map>();
    private final Map<String, Map> psEvents = new HashMap<String, Map>();
    private final Map<String, String> severities = new HashMap<String, String>();
    private final List<String> natives = new ArrayList<String>();
    private final Map<String, Integer> layerRates = new HashMap<String, Integer>();
    private String[] defaultAlarmPoint;
    private String[] defaultEventPoint;
    private String[] rootMoid;

    // ---------------- setters for the loader ----------------

    public void setMapperDataEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public void addConstant(String key, String value) {
        constants.put(key, value);
    }

    /** Names the trap variable (OID) that plays role (KEY, SEVERITY, SLOT, ...). */
    public void setVariableOid(String role, String oid) {
        variableOids.put(role, oid);
    }

    /** Maps the traps of key to an alarm; see the class comment for the fields. */
    public void addAlarmMapping(String key, Map fields) {
        alarms.put(key, fields);
    }

    /** Maps the traps of key to an event. */
    public void addEventMapping(String key, Map fields) {
        events.put(key, fields);
    }

    /** Maps the traps of key to a protection switch event. */
    public void addPSEventMapping(String key, Map fields) {
        psEvents.put(key, fields);
    }

    /** Maps a value of the SEVERITY variable to a severity name ("major") or number (0-5). */
    public void addSeverity(String value, String severity) {
        severities.put(value, severity);
    }

    /** Adds a variable reported among the native values; with none added, all are reported. */
    public void addNative(String oid) {
        natives.add(oid);
    }

    /** Sets the layer rate of alarms on objects of mbeanClass. */
    public void addLayerRate(String mbeanClass, int layerRate) {
        layerRates.put(mbeanClass, Integer.valueOf(layerRate));
    }

    public void setDefaultAlarmPoint(String className, String oid) {
        defaultAlarmPoint = new String[] {className, oid};
    }

    public void setDefaultEventPoint(String className, String oid) {
        defaultEventPoint = new String[] {className, oid};
    }

    public void setRootMoid(String className, String oid) {
        rootMoid = new String[] {className, oid};
    }

    // ---------------- look-ups ----------------

    /** Returns the enterprise OID of the traps this data maps, or null. */
    public String getMapperDataEnterprise() {
        return enterprise;
    }

    /** Returns the constant key, or null (also for a null key). */
    public String getConstant(String key) {
        return key == null ? null : constants.get(key);
    }

    /**
     * Returns the mapping key of trap: "generic.N" for generic trap type N below 6; for an
     * enterprise-specific trap the value of the KEY variable, or the specific type when the trap
     * has no such variable.
     */
    public String getMappingKey(Trap trap) {
        if (trap.getGenericTrapType() != SnmpConstants.ENTERPRISESPECIFIC) {
            return "generic." + trap.getGenericTrapType();
        }
        Object key = trap.getVariableValue(variableOids.get(KEY));
        return key != null ? key.toString() : String.valueOf(trap.getSpecificTrapType());
    }

    public boolean hasAlarmMapping(Trap trap) {
        return alarms.containsKey(getMappingKey(trap));
    }

    public boolean hasEventMapping(Trap trap) {
        return events.containsKey(getMappingKey(trap));
    }

    public boolean hasPSEventMapping(Trap trap) {
        return psEvents.containsKey(getMappingKey(trap));
    }

    /** True if the event trap is mapped as an alarm. */
    public boolean isEventAsAlarm(Trap trap) {
        return hasAlarmMapping(trap);
    }

    /** True if the event trap is mapped as a protection switch event. */
    public boolean isEventAsPSEvent(Trap trap) {
        return hasPSEventMapping(trap);
    }

    public String getAlarmMBean(Trap trap) {
        return field(alarms, trap, "mbean");
    }

    public String getAlarmId(Trap trap) {
        return field(alarms, trap, "id");
    }

    public String getEventMBean(Trap trap) {
        return field(events, trap, "mbean");
    }

    public String getEventId(Trap trap) {
        return field(events, trap, "id");
    }

    public String getPSEventMBean(Trap trap) {
        return field(psEvents, trap, "mbean");
    }

    public String getPSEventId(Trap trap) {
        return field(psEvents, trap, "id");
    }

    /** Returns the configured protection switch type of trap, 0 if none. */
    public int getPSType(Trap trap) {
        return toInt(field(psEvents, trap, "psType"), 0);
    }

    /**
     * Returns the DESCRIPTION variable, else the description of the trap's mapping, else its
     * mapping key.
     */
    public String getDescription(Trap trap) {
        Object d = trap.getVariableValue(variableOids.get(DESCRIPTION));
        if (d != null) {
            return d.toString();
        }
        String descr = mappingField(trap, "description");
        return descr != null ? descr : getMappingKey(trap);
    }

    /**
     * Returns the severity: cleared for an enterprise-specific trap of specific type 2 (alarm
     * cleared); else the severity of the SEVERITY variable's value; else that of the mapping;
     * else indeterminate.
     */
    public Severity getSeverity(Trap trap) {
        if (trap.getGenericTrapType() == SnmpConstants.ENTERPRISESPECIFIC
                && trap.getSpecificTrapType() == SnmpConstants.TRAP_ALARM_CLEARED) {
            return Severity.SEVERITY_CLEARED;
        }
        Severity s = null;
        Object v = trap.getVariableValue(variableOids.get(SEVERITY));
        if (v != null) {
            s = toSeverity(severities.get(v.toString()));
        }
        if (s == null) {
            s = toSeverity(mappingField(trap, "severity"));
        }
        return s != null ? s : Severity.SEVERITY_INDETERMINATE;
    }

    /** Returns the configured AlarmIntlayers type of trap, AbstractTrapMapper.DEFAULT if none. */
    public int getAffectedMoClass(Trap trap) {
        return toInt(mappingField(trap, "moClass"), AbstractTrapMapper.DEFAULT);
    }

    public int getSlotNumber(Trap trap) {
        return toInt(trap.getVariableValue(variableOids.get(SLOT)), 0);
    }

    public int getPortNumber(Trap trap) {
        return toInt(trap.getVariableValue(variableOids.get(PORT)), 0);
    }

    /** Returns the AFFECTED_SLOT variable, else the slot number. */
    public int getAffectedSlotNumber(Trap trap) {
        Object v = trap.getVariableValue(variableOids.get(AFFECTED_SLOT));
        return v != null ? toInt(v, 0) : getSlotNumber(trap);
    }

    /** Returns the AFFECTED_PORT variable, else the port number. */
    public int getAffectedPortNumber(Trap trap) {
        Object v = trap.getVariableValue(variableOids.get(AFFECTED_PORT));
        return v != null ? toInt(v, 0) : getPortNumber(trap);
    }

    /** Returns the configured layer rate number of trap's mapping, 0 if none. */
    public int getLayerRate(Trap trap) {
        return toInt(mappingField(trap, "layerRate"), 0);
    }

    /** Returns the layer rate set for the class of moid, or null. */
    public LayerRate getLayerRate(MOID moid) {
        Integer lr = moid == null ? null : layerRates.get(moid.getClassname());
        return lr == null ? null : LayerRate.from_short(lr.shortValue());
    }

    /** Returns the native variables (OID to value) of trap: those added, or all. */
    public Map getNativeValues(Trap trap) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        String[] oids = trap.getVariableOids();
        Object[] values = trap.getVariableValues();
        if (natives.isEmpty()) {
            for (int i = 0; oids != null && i < oids.length && i < values.length; i++) {
                result.put(oids[i], values[i]);
            }
        } else {
            for (String oid : natives) {
                Object v = trap.getVariableValue(oid);
                if (v != null) {
                    result.put(oid, v);
                }
            }
        }
        return result;
    }

    /** Returns the time trap was received (ms), or now when it has none. */
    public long getTimeStamp(Trap trap) {
        return trap.getTimeStamp() != null ? trap.getTimeStamp().getTime()
                                           : System.currentTimeMillis();
    }

    /** Returns the equipment root of rid, or null when not set. */
    public MOID getRootMoid(RID rid) {
        return rootMoid == null ? null : new MOID(rootMoid[0], rootMoid[1], rid);
    }

    /** Returns the default source of alarms of rid: the one set, else the root. */
    public MOID getDefaultAlarmPoint(RID rid) {
        return defaultAlarmPoint == null ? getRootMoid(rid)
                : new MOID(defaultAlarmPoint[0], defaultAlarmPoint[1], rid);
    }

    /** Returns the default source of events of rid: the one set, else the root. */
    public MOID getDefaultEventPoint(RID rid) {
        return defaultEventPoint == null ? getRootMoid(rid)
                : new MOID(defaultEventPoint[0], defaultEventPoint[1], rid);
    }

    // ---------------- helpers ----------------

    private String field(Map<String, Map> mappings, Trap trap, String name) {
        Map m = mappings.get(getMappingKey(trap));
        Object v = m == null ? null : m.get(name);
        return v == null ? null : v.toString();
    }

    /** The field of the trap's alarm, else protection switch, else event mapping. */
    private String mappingField(Trap trap, String name) {
        String key = getMappingKey(trap);
        Map m = alarms.get(key);
        if (m == null) {
            m = psEvents.get(key);
        }
        if (m == null) {
            m = events.get(key);
        }
        Object v = m == null ? null : m.get(name);
        return v == null ? null : v.toString();
    }

    private static int toInt(Object v, int def) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v != null) {
            try {
                return Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** A severity from its number (0-5) or name ("major", "SEVERITY_MAJOR"), or null. */
    private static Severity toSeverity(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        try {
            return Severity.from_int(Integer.parseInt(n));
        } catch (IllegalArgumentException e) {
            // not a number (NumberFormatException) or out of range: try the names
        }
        if (n.toUpperCase().startsWith("SEVERITY_")) {
            n = n.substring("SEVERITY_".length());
        }
        for (int i = 0; i <= 5; i++) {
            Severity s = Severity.from_int(i);
            if (s.toString().equalsIgnoreCase(n)) {
                return s;
            }
        }
        return null;
    }
}
