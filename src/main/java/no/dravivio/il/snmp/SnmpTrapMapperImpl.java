package no.dravivio.il.snmp;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

import org.apache.log4j.Category;

/**
 * The trap mapper of an equipment type (the "traps" config container, loaded by SnmpTrapLoader):
 * constants, and one TrapMapper per trap enterprise with its "trapcfg" data. A trap is mapped by
 * the mapper of its enterprise, else by the default mapper.
 */
public class SnmpTrapMapperImpl extends ConfigContainerImpl implements SnmpTrapMapper {

    private static Category cat = Category.getInstance("mgt.snmp.SnmpTrapMapperImpl");

    private final Map<String, String> constants = new HashMap<String, String>();
    private final Map<String, TrapMapper> mappers = new LinkedHashMap<String, TrapMapper>();
    private final Map<String, SnmpTrapMapperData> datas =
            new LinkedHashMap<String, SnmpTrapMapperData>();
    private TrapMapper defaultMapper;
    private SnmpTrapMapperData defaultData;

    public void addConstant(String key, String value) {
        constants.put(key, value);
    }

    public String getConstant(String key) {
        return key == null ? null : constants.get(key);
    }

    /**
     * Makes an instance of className, with a constructor taking the data id cfg if it has one,
     * else with no arguments, and registers it for enterprise. A class that can not be made is
     * logged and not registered.
     */
    public void addTrapMapper(String enterprise, String className, String cfg,
                              SnmpTrapMapperData data, boolean isDefault) {
        TrapMapper mapper;
        try {
            Class<?> cls = Class.forName(className);
            Constructor<?> ctor;
            try {
                ctor = cls.getConstructor(String.class);
                mapper = (TrapMapper) ctor.newInstance(cfg);
            } catch (NoSuchMethodException e) {
                mapper = (TrapMapper) cls.getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            cat.error("Unable to create trap mapper " + className + " for " + enterprise, e);
            return;
        }
        String ent = normalize(enterprise);
        mappers.put(ent, mapper);
        datas.put(ent, data);
        if (isDefault) {
            defaultMapper = mapper;
            defaultData = data;
        }
    }

    /**
     * Maps trap with the mapper of its enterprise (the longest registered enterprise that is the
     * trap's or a parent of it), else with the default mapper. Null if there is none.
     */
    public Notification mapTrap(Trap trap, RID rid) {
        TrapMapper mapper = findMapper(trap.getEnterprise());
        if (mapper == null) {
            cat.warn("No trap mapper for enterprise " + trap.getEnterprise() + ": " + trap);
            return null;
        }
        return mapper.mapTrap(trap, rid);
    }

    /** Returns the root of the default mapper's data, else the first root any data has. */
    public MOID getRootMoid(RID rid) {
        MOID root = defaultData == null ? null : defaultData.getRootMoid(rid);
        Iterator<SnmpTrapMapperData> i = datas.values().iterator();
        while (root == null && i.hasNext()) {
            SnmpTrapMapperData d = i.next();
            root = d == null ? null : d.getRootMoid(rid);
        }
        return root;
    }

    /** Returns the object ids of the roots of the mappers' data other than getRootMoid's. */
    public String[] getAdditionalTrapOids() {
        MOID main = getRootMoid(null);
        String mainOid = main == null || main.getObjectId() == null ? null
                : main.getObjectId().getId();
        List<String> result = new ArrayList<String>();
        Iterator<SnmpTrapMapperData> i = datas.values().iterator();
        while (i.hasNext()) {
            SnmpTrapMapperData d = i.next();
            MOID root = d == null ? null : d.getRootMoid(null);
            if (root != null && root.getObjectId() != null) {
                String oid = root.getObjectId().getId();
                if (!oid.equals(mainOid) && !result.contains(oid)) {
                    result.add(oid);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private TrapMapper findMapper(String enterprise) {
        String ent = normalize(enterprise);
        while (ent != null) {
            TrapMapper m = mappers.get(ent);
            if (m != null) {
                return m;
            }
            int dot = ent.lastIndexOf('.');
            ent = dot > 0 ? ent.substring(0, dot) : null;
        }
        return defaultMapper;
    }

    private static String normalize(String enterprise) {
        if (enterprise == null) {
            return null;
        }
        String ent = enterprise.trim();
        return ent.startsWith(".") ? ent.substring(1) : ent;
    }

    public String toString() {
        return "SnmpTrapMapperImpl[" + getId() + ", enterprises=" + mappers.keySet() + "]";
    }
}
