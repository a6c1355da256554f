package no.dravivio.il.snmp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.ComponentList;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.mgt.relation.RelationService;

import org.apache.log4j.Category;

/**
 * This class loads SNMP  managed equipment on a specific IP address
 */

public class SnmpEqLoader {

    /**
     * Logger for this class
     */
    static Category cat = Category.getInstance("mgt.snmp.SnmpEqLoader");
    /** Used for equipment discovery. */
    private static ConfigTypeManager discoveryMgr;

    private SnmpProperties config;

    private RID rid;

    /** Possible parents for this component */
    private MOIDList parents;

    private SnmpAdapter adapter = null;

    /**
     * Create a SNMP equipment loader
     *
     * @param prop object describing IP address etc
     * @param rid The SNMP resource identifyer
     */
    public SnmpEqLoader(SnmpProperties prop, RID rid) {
        // The type manager is static, so it is looked up on the first construction only and shared
        // by every loader afterwards.
        if (discoveryMgr == null) {
            ConfigManager confmgr = ConfigManager.Default.lookup(); // Get the current

            // configuration manager
            discoveryMgr = confmgr.getTypeManager("snmpsig");
        }

        setConfig(prop, rid);
    }

    /**
     * Sets a list of possible parents. Used by
     * EquipmentLoaders to set relations.
     *
     * @param parents A list of MOIDs */
    public void setParents(MOIDList parents) {
        this.parents = parents;
    }

    /**
    * Set the SNMP Resource configuration
    * @param prop object describing IP address etc
    * @param rid resource id
    */
    public void setConfig(SnmpProperties prop, RID rid) {
        this.config = prop;
        this.rid = rid;
    }

    /**
     * Returns the current loaded SNMP mapper
     * @return always null
     */
    public no.dravivio.il.snmp.SnmpMappingTable getMapper() {
        return null;
    }

    /**
     * Load an SNMP managed equipment.
     *
     * @return The MOID of the loaded equipment.
     */
    public MOID load() {
        // make sure we have an IP address and not a hostname
        String ip = config.getIp();
        if (!Pattern.matches("[0-9.:]*", ip)) {
            try {
                InetAddress ipa = InetAddress.getByName(ip);
                ip = ipa.getHostAddress();
                config.setIp(ip);
            } catch (UnknownHostException e) {
                cat.warn("Failed to resolve ip address " + ip, e);
            }
        }

        if (cat.isDebugEnabled()) {
            cat.debug("SnmpEqLoader:load");
        }

        ServiceLocator locator = ServiceLocator.getInstance();
        MBeanContainer container = (MBeanContainer) locator.lookup("MBeanContainer", true);
        RelationService relService = (RelationService)
                                     locator.lookup("RelationService", true);

        try {
            SnmpFactory factory = (SnmpFactory)
                                  locator.lookup("SnmpFactory", true);
            if (factory != null) {
                // No need to find out what kind of system; set mib list explicit
                // to only include what we probably need after detection
                List mibList = factory.getSTDMibs();
                // The standard MIB list and the "STD" id must be set before getAdapter so the
                // adapter is built for them. Both are replaced once the real type is detected
                // below.
                config.setMibList(mibList);
                config.setEqId("STD"); // Naughty fake
                adapter = factory.getAdapter(config);
                try {
                    adapter.verifyTrapReceiver();
                } catch (Exception e) {
                    cat.error("Problems with trap receiver: " + e.getMessage(), e);
                }
            }
            // Any exception in this block, including a failed reflective fallback, makes load
            // return null rather than throw.
            if (adapter == null) {
                cat.warn("load: Could not find SnmpFactory in resource list");
                Class adapterClass = Class.forName("no.dravivio.il.cyberons.CybAdapter");
                adapter = (SnmpAdapter) adapterClass.newInstance();
                adapter.setConfig(config);
            }
        } catch (Exception ex) {
            cat.error("load: got exception", ex);
            return null;
        }

        // An unreachable device throws an unchecked exception, unlike the failures above, which
        // return null.
        if (! adapter.isConnected()) {
            cat.fatal("Could not connect to IP-address " + ip);
            throw new AxxRuntimeException("Could not connect to IP-address " + ip);
        }

        SnmpConfigEntry e = detectType(adapter);
        // Check for component list
        ComponentList list = ComponentListImpl.getInstance();
        Set nes = list.getComponentNames("NE");
        // A detected type is accepted only if it is also listed as an "NE" component. Otherwise
        // the load ends in the unsupported-equipment exception below.
        if (e != null && ! nes.contains(e.getType())) {
            e = null;
        }
        if (e != null) {   // Type was found
          config.setSnmpConfigEntry(e);
            // The entry's MIBs for the adapter's type replace the standard list set before
            // detection.
            Collection mibList = e.getMibs(adapter.getType());
            config.setMibList(mibList);
            if (cat.isDebugEnabled())
                cat.debug("Equipment on ip " + ip +
                          " is of type: " + e.getType());

            // Instantiate and register the SnmpResource
            RID rid = this.rid;
            // Without a configured RID the IP address becomes the resource id.
            if (rid == null) {
                cat.warn("load: RID is not set i config, using IP Address as RID");
                rid = new RID(ip);
            }
            SnmpResource snmpResource = new SnmpResource(rid, config);
            try {
                // The resource is registered before the equipment loader runs. If the insert
                // fails, null is returned before any loader is created.
                container.insertMResource(snmpResource);
            } catch (Exception ex) {
                cat.error(
                        "Failed to add new SNMP Resource for: " + ip);
                return null;
            }

            String eqLoaderClass = e.getEqLoaderClass();
            EquipmentLoader loader;
            try {
                Class cls = Class.forName(eqLoaderClass);
                loader = (EquipmentLoader) cls.newInstance();
            } catch (Exception ex) {
                cat.error("Unable to create equipmentloader: " + eqLoaderClass);
                return null;
            }
            if (cat.isDebugEnabled()) {
                cat.debug("Using equipmentloader: " + eqLoaderClass);
            }
            // use the configured eqId as mapping type
            String mappingType = config.getEqId();
            // getEqId falls back to the detected entry's type when no explicit id is stored.
            MOID eqMOID = loader.load(rid, mappingType);

            // If possible parent is set add as parent;
            if (parents != null) {
                // The relation name is the parent's object id plus "-" plus the IP. A failure for
                // one parent is logged and the remaining parents are still tried.
                Iterator i = parents.iterator();
                while (i.hasNext()) {
                    MOID parent = (MOID) i.next();
                    try {
                        relService.createRelation(parent.getObjectId() +
                                                  "-" + ip,
                                                  "containment",
                                                  "parent", parent,
                                                  "child", eqMOID);
                    } catch (Exception ex) {
                        cat.error(
                                "Failed to add new equipment to parent: " +
                                parent,
                                ex);
                    }
                }
            }
            // Startup comes after the loader and relations are in place. A startup failure is only
            // logged, and the MOID is still returned.
            try {
                snmpResource.startup();
            } catch (Exception ex) {
                cat.error("startup", ex);
            }
            return eqMOID;
        } else {
            cat.error("Unable to find appropriate equipment loader!");
            throw new AxxRuntimeException(
                    "Tried to connect to unsupported equipment");
        }
    }

    /**
     * Detect an SNMP type of device based on device-signature
     *
     * @param adapter The SNMP device to detect.
     * @return A config data descriptin of the device
     */
    public SnmpConfigEntry detectType(SnmpAdapter adapter) {
        SnmpConfigEntry result = null;
        // The sorted set fixes the order in which signatures are tried, and the first match wins.
        // Entries the comparator finds equal collapse into one.
        Collection entries = new TreeSet(configEntryComparator);
        entries.addAll(discoveryMgr.getContainers());
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            SnmpConfigEntry e = (SnmpConfigEntry) i.next();
            if (matches(e, adapter)) {
                result = e;
                break;
            }
        }
        return result;
    }

    private boolean matches(SnmpConfigEntry entry, SnmpAdapter adapter) {
        boolean result = true;
        Map sig = entry.getSignature();
        // Every signature OID is fetched in one request.
        List oids = new ArrayList(sig.keySet());
        try {
            Map values = adapter.getAttributes(oids, true, null);
            if (values != null) {
                Iterator keys = sig.keySet().iterator();
                while (keys.hasNext()) {
                    String oid = (String) keys.next();
                    String sigval = (String) sig.get(oid);
                    // A trailing ".0" is stripped because the returned values are looked up
                    // without it, e.g. "1.3.6.1.2.1.1.2.0" is looked up as "1.3.6.1.2.1.1.2".
                    if (oid.endsWith(".0"))
                        oid = oid.substring(0, oid.length() - 2);
                    String value = (String) values.get(oid);
                    // A null signature value never causes a mismatch. Any other value must equal
                    // the device value exactly.
                    if (value == null && sigval != null) {
                        result = false;
                        break;
                    }
                    // avoid NullPointerException by test for null
                    if (value != null && sigval != null) {
                        if (! value.equals(sigval)) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        } catch (SystemException se) {
            // A query that fails matches nothing.
            result = false;
        }
        return result;
    }

    /**
     * Orders SnmpConfigEntries by their signature values.
     * <br>
     * Entries with fewer null signature values are sorted first; ties are
     * broken by placing entries with more non-null values first, and
     * finally by entry ID.
     */
    static Comparator configEntryComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            SnmpConfigEntry e1 = (SnmpConfigEntry) o1;
            SnmpConfigEntry e2 = (SnmpConfigEntry) o2;

            Map m1 = e1.getSignature();
            Map m2 = e2.getSignature();
            Collection v1 = m1.values();
            Collection v2 = m2.values();
            int n1 = SnmpEqLoader.cardinality(null, v1);
            int n2 = SnmpEqLoader.cardinality(null, v2);

            // Fewer null signature values sort first, e.g. {a:"x"} (0 nulls) before {a:"x",
            // b:null} (1 null).
            int result = n1 - n2;
            if (result == 0)
                result = v2.size() - n2 - (v1.size() - n1);

            if (result == 0) {
                // finally compare ID's of entries
                result = e1.getId().toString().
                         compareTo(e2.getId().toString());
            }
            return result;
        }
    };

    /**
     * Counts elements equal to obj, with null matching only null.
     */
    static int cardinality(Object obj, Collection col) {
        int count = 0;
        Iterator it = col.iterator();
        while (it.hasNext()) {
            Object elt = it.next();
            if ((null == obj && null == elt) || (obj != null && obj.equals(elt))) {
                count++;
            }
        }
        return count;
    }
}
