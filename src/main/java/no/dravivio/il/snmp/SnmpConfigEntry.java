package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.config.ConfigContainerImpl;

import org.apache.log4j.Category;

/**
 * The signature config of an equipment type (the "snmpsig" config container): the signatures
 * that detect the type, the MIBs per adapter type, the classes that load, map and synchronize
 * it, its identification function, and further named settings (such as "HoldOffTime" and
 * "loaders") kept as container values.
 */
public class SnmpConfigEntry extends ConfigContainerImpl {

    /** A signature value that matches any device value. */
    public static final String WILDCARD = "*";
    /** The value key of the list of extra query loader class names. */
    public static final String LOADERS = "loaders";

    private static Category cat = Category.getInstance("mgt.snmp.SnmpConfigEntry");

    private String type;
    private final List<Map<String, String>> signatures = new ArrayList<Map<String, String>>();
    private final Map<String, Collection> mibs = new HashMap<String, Collection>();
    private String eqLoaderClass;
    private String alarmStatusLoaderClass;
    private String trapMapperClass;
    private String trapSyncerClass;
    private String discoveryClass;
    private String authentication;
    private String eqRootClass;
    private String eqRootOid;
    private String idFunctionClass;
    private Properties idFunctionProps;
    private IdentificationFunction idFunction;

    /** Returns the equipment type: the one set, else the container id. */
    public String getType() {
        if (type == null && getId() != null) {
            return getId().getId();
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Adds a signature: OID to expected value. A null or "*" value is a wildcard that matches any
     * value; it is stored as null.
     */
    public void addSignature(Map<String, String> signature) {
        Map<String, String> sig = new LinkedHashMap<String, String>();
        Iterator<Map.Entry<String, String>> i = signature.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            String v = e.getValue();
            sig.put(e.getKey(), WILDCARD.equals(v) ? null : v);
        }
        signatures.add(sig);
    }

    /** Returns every signature, in the order added. */
    public List<Map<String, String>> getSignatures() {
        return signatures;
    }

    /** Returns the first signature, or an empty map when there is none. */
    public Map<String, String> getSignature() {
        if (signatures.isEmpty()) {
            return Collections.emptyMap();
        }
        return signatures.get(0);
    }

    /**
     * Sets the MIB modules for adapters of adapterType; a null adapterType sets the list used for
     * adapter types without a list of their own.
     */
    public void setMibs(String adapterType, Collection mibList) {
        mibs.put(adapterType, mibList);
    }

    /** Returns the MIB modules for adapters of adapterType, else the general list, else null. */
    public Collection getMibs(String adapterType) {
        Collection result = mibs.get(adapterType);
        if (result == null) {
            result = mibs.get(null);
        }
        return result;
    }

    /** Returns the EquipmentLoader class that loads the equipment. */
    public String getEqLoaderClass() {
        return eqLoaderClass;
    }

    public void setEqLoaderClass(String eqLoaderClass) {
        this.eqLoaderClass = eqLoaderClass;
    }

    /** Returns the AlarmStatusLoader class, or null. */
    public String getAlarmStatusLoaderClass() {
        return alarmStatusLoaderClass;
    }

    public void setAlarmStatusLoaderClass(String alarmStatusLoaderClass) {
        this.alarmStatusLoaderClass = alarmStatusLoaderClass;
    }

    /** Returns the TrapMapper class to use instead of the "traps" config, or null. */
    public String getTrapMapperClass() {
        return trapMapperClass;
    }

    public void setTrapMapperClass(String trapMapperClass) {
        this.trapMapperClass = trapMapperClass;
    }

    /** Returns the TrapSync class to use instead of the registered SyncFactory, or null. */
    public String getTrapSyncerClass() {
        return trapSyncerClass;
    }

    public void setTrapSyncerClass(String trapSyncerClass) {
        this.trapSyncerClass = trapSyncerClass;
    }

    /** Returns the EquipmentDiscovery class that supports the type, or null for any. */
    public String getDiscoveryClass() {
        return discoveryClass;
    }

    public void setDiscoveryClass(String discoveryClass) {
        this.discoveryClass = discoveryClass;
    }

    /** Returns the authentication the type needs (empty or null for none). */
    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    /** Returns the class of the equipment root bean, or null. */
    public String getEqRootClass() {
        return eqRootClass;
    }

    /** Returns the object id of the equipment root bean, or null. */
    public String getEqRootOid() {
        return eqRootOid;
    }

    /** Sets the class and object id of the equipment root bean. */
    public void setEqRoot(String eqRootClass, String eqRootOid) {
        this.eqRootClass = eqRootClass;
        this.eqRootOid = eqRootOid;
    }

    /** Sets the IdentificationFunction class and the properties it is initialized with. */
    public synchronized void setIdFunction(String className, Properties props) {
        this.idFunctionClass = className;
        this.idFunctionProps = props;
        this.idFunction = null;
    }

    /**
     * Returns the identification function, made and initialized on first use; null when none is
     * set or it can not be made.
     */
    public synchronized IdentificationFunction getIdFunction() {
        if (idFunction == null && idFunctionClass != null) {
            try {
                IdentificationFunction f = (IdentificationFunction)
                        Class.forName(idFunctionClass).getDeclaredConstructor().newInstance();
                f.init(idFunctionProps != null ? idFunctionProps : new Properties());
                idFunction = f;
            } catch (Exception e) {
                cat.error("Unable to create identification function " + idFunctionClass, e);
            }
        }
        return idFunction;
    }

    /** Adds a query loader class to the "loaders" value. */
    public synchronized void addLoader(String className) {
        Collection loaders = (Collection) get(LOADERS);
        if (loaders == null) {
            loaders = new ArrayList();
            add(LOADERS, loaders);
        }
        loaders.add(className);
    }

    public String toString() {
        return "SnmpConfigEntry[" + getId() + ", type=" + getType() + ", signatures="
               + signatures + "]";
    }
}
