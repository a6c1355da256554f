/*
 * Discovers and loads network equipment over SNMP. It connects to a device by IP and community,
 * reads OID values from it, and picks the first signature entry from the "snmpsig" configuration
 * whose expected values match. Once a type is chosen, it registers an SnmpResource in the
 * MBeanContainer and runs the equipment loader class that the entry names. The factory and
 * signature manager are static and shared by all instances, and the first constructor call sets
 * them up. The adapter, config and configEntry fields are per instance: connect sets adapter and
 * config, discover needs both and sets configEntry, and load(RID) needs adapter and configEntry.
 */
package no.dravivio.il.snmp.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpFactory;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.im.common.ComProperties;
import no.dravivio.mgt.EquipmentDiscovery;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentList;
import no.dravivio.mgt.deploy.ComponentListImpl;

public class SnmpDiscovery implements EquipmentDiscovery
{

    private static Logger log = Logger.getLogger();
    /**
     * Set by the first constructor call and used by the static adapter helpers, so an instance
     * must have been created before those helpers can build adapters.
     */
    private static SnmpFactory factory = null;

    /**
     * Type manager for the "snmpsig" signature entries; a non-null value also marks the static
     * lookups as done.
     */
    private static ConfigTypeManager signatureMgr;

    /**
     * Per-instance connection state: connect and load replace the adapter and config, while
     * discover, load and detectType(SnmpAdapter) replace the chosen entry.
     */
    private SnmpAdapter adapter = null;
    private SnmpProperties config = null;
    private SnmpConfigEntry configEntry = null;
    private static String ATTR_SYSDESCR = "sysDescr";

    /**
     * The null check on signatureMgr means the service lookups run only on the first construction;
     * later instances reuse the static factory and manager.
     */
    public SnmpDiscovery()
    {
        //Initialization of this class
        if (signatureMgr == null)
        {
            ServiceLocator sl = ServiceLocator.getInstance();
            factory = (SnmpFactory) sl.lookup("SnmpFactory", true);
            ConfigManager confmgr = (ConfigManager) sl.lookup("ConfigManager", true);
            signatureMgr = confmgr.getTypeManager("snmpsig");
        }
    }

    /**
     * Expects the Properties argument to be a ComProperties, otherwise the cast throws
     * ClassCastException. The entry is found by exact type name, and if none exists, load(RID)
     * throws EnvironmentException. The adapter is built with the standard "STD" type from the
     * configured IP and community.
     */
    public MOID load(String eqType, Properties properties, String user,
            String password, RID rid, boolean acceptNoConnection)
    {
        ComProperties comProps = (ComProperties) properties;
        this.config = new SnmpProperties(comProps.getIp(),
                comProps.getPassword(), properties);
        // All caller properties are copied over the constructed SnmpProperties, so any matching
        // keys in them win over the values passed to the constructor.
        config.putAll(properties);
        this.configEntry = getConfigEntry(eqType);
        config.setSnmpConfigEntry(configEntry);
        adapter = getAdapter(config.getIp(), config.getCommunity());
        return load(rid);
    }

    /**
     * Needs both an adapter and a config entry, from load(String, ...) or from connect followed by
     * a successful discover. The MIB list is taken from the entry for the adapter's own type.
     */
    public MOID load(RID rid)
    {
        if (adapter == null || configEntry == null)
        {
            throw new EnvironmentException("Missing adapter or adapter config for " + rid);
        }

        Collection mibList = configEntry.getMibs(adapter.getType());
        config.setMibList(mibList);
        if (log.isDebugEnabled())
        {
            log.debug("Equipment on ip " + config.getIp() + " is of type: "
                    + configEntry.getType());
        }
        if (rid == null)
        {
            // If RID is not set i config, use IP as RID
            log.warn("load: RID is not set i config, using IP Address as RID");
            rid = new RID(config.getIp());
        }
        ServiceLocator locator = ServiceLocator.getInstance();
        MBeanContainer container = (MBeanContainer) locator.lookup(
                "MBeanContainer", true);
        SnmpResource snmpResource = new SnmpResource(rid, config);
        // The resource is registered before the loader runs and is started only after the loader
        // has returned.
        container.insertMResource(snmpResource);

        // Create a loader instance and load the equiptment
        String eqLoaderClass = configEntry.getEqLoaderClass();

        EquipmentLoader loader;
        try
        {
            // The loader is created through its public no-argument constructor; a missing class, a
            // failed construction or a class that is not an EquipmentLoader all become an
            // EnvironmentException.
            Class cls = Class.forName(eqLoaderClass);
            loader = (EquipmentLoader) cls.newInstance();
        }
        catch (Exception ex)
        {
            throw new EnvironmentException("Unable to create equipmentloader: "
                    + eqLoaderClass, ex);
        }

        if (log.isDebugEnabled())
        {
            log.debug("Using equipmentloader: " + eqLoaderClass);
        }

        String mappingType = config.getEqId();
        MOID eqMOID = loader.load(rid, mappingType);

        snmpResource.startup();
        return eqMOID;
    }

    /**
     * Returns false without probing when connect has not produced a connected adapter; config must
     * already be set by connect.
     */
    public boolean discover()
    {
        if (adapter == null)
        {
            return false;
        }
        if (!adapter.isConnected())
        {
            return false;
        }

        this.configEntry = detectType(adapter);
        ComponentList list = ComponentListImpl.getInstance();
        Set nes = list.getComponentNames("NE");
        // A detected type is kept only if it is also registered as an "NE" component; otherwise
        // the search falls through to the MIB-II default entry.
        if (configEntry != null && !nes.contains(configEntry.getType()))
        {
            configEntry = null;
        }
        //If not can be discovered try to fall back on MIB II compliance
        if (configEntry == null)
        {
            // We could not detect equipment -> Try to get default
            configEntry = (SnmpConfigEntry) signatureMgr.getContainer("MIB_II", false);
        }
        if (configEntry != null)
        {
            config.setSnmpConfigEntry(configEntry);
            Collection mibs = factory.getSTDMibs();
            config.setMibList(mibs);
            // Replaces the adapter from connect with one built from the updated config that now
            // holds the chosen entry and the standard MIBs.
            adapter = factory.getAdapter(config);
            if (adapter == null)
            {
                log.error("discover:Could not find SnmpFactory in resource list");
            }
            String protocol = list.getProperty(configEntry.getType(),
                    "protocol");
            // A component whose protocol property is set to anything other than "snmp" is
            // rejected, so getEqType then returns null; a missing protocol property is accepted.
            if (protocol != null && !protocol.equals("snmp"))
            {
                configEntry = null;
            }
        }
        return configEntry != null;
    }

    /**
     * Returns null until discover or load has chosen an entry, and also after discover has
     * rejected one.
     */
    public String getEqType()
    {
        if (this.configEntry == null)
        {
            log.error("getEqType: Not connected to equipment");
            return null;
        }
        return configEntry.getType();
    }

    /**
     * Same as the five-argument form with no extra properties.
     */
    public boolean connect(String ip, String community, String user,
            String password)
    {
        return connect(ip, community, user, password, new Properties());
    }

    /**
     * Returns true only when the factory yields an adapter that reports itself connected.
     */
    public boolean connect(String ip, String community, String user,
            String password, Properties properties)
    {

        // Initialize connection. Update configs with current username and password
        Collection<SnmpConfigEntry> entries = new TreeSet<SnmpConfigEntry>(
                configEntryComparator);
        if (signatureMgr != null)
        {
            entries.addAll(signatureMgr.getContainers());
        }
        SnmpConfigEntry e;
        for (Iterator i = entries.iterator(); i.hasNext();)
        {
            e = (SnmpConfigEntry) i.next();
            // Only entries with non-empty authentication get the user and password. An existing
            // value is replaced only when it differs, and an equal value is left in place.
            if ((e.getAuthentication() != null)&&(!e.getAuthentication().isEmpty()))
            {
                if (e.get("user") == null)
                {
                    e.add("user", user);
                }
                else if (!((String) e.get("user")).equals(user))
                {
                    e.remove("user");
                    e.add("user", user);
                }
                if (e.get("pass") == null)
                {
                    e.add("pass", password);
                }
                else if (!((String) e.get("pass")).equals(password))
                {
                    e.remove("pass");
                    e.add("pass", password);
                }
            }
        }
        // Fresh factory defaults are used, then the caller's properties are applied, then the
        // explicit arguments; the explicit arguments therefore win over any property with the same
        // meaning.
        this.config = factory.getDefaultProperties();
        config.putAll(properties);
        config.setCommunity(community);
        config.setPassword(password);
        config.setIp(ip);
        config.setUsername(user);
        adapter = getAdapter(ip, community, properties);
        if (adapter == null)
        {
            return false;
        }
        if (!adapter.isConnected())
        {
            return false;
        }
        return true;
    }

    /**
     * Checks the credentials of the user
     */
    public boolean validateUser() throws Exception
    {
        return adapter.isConnected();
    }

    /**
     * Scans the manager's entries linearly and returns the first whose type equals the argument.
     * Returns null when nothing matches or when no instance has yet set up the manager.
     */
    public static SnmpConfigEntry getConfigEntry(String type)
    {
        Set<SnmpConfigEntry> set = signatureMgr != null ? signatureMgr.getContainers()
                : new TreeSet<SnmpConfigEntry>();
        Iterator<SnmpConfigEntry> iter = set.iterator();
        while (iter.hasNext())
        {
            SnmpConfigEntry element = iter.next();
            if (element.getType().equals(type))
            {
                return element;
            }
        }
        return null;
    }

    public String getSerialNumber()
    {
        if (adapter == null)
        {
            log.error("getSerialNumber: Not connected to equipment");
            return null;
        }
        String ser = adapter.getSerialNumber();
        if (ser != null)
        {
            // Only trailing spaces are removed, for example "AB12  " becomes "AB12"; tabs and
            // leading spaces stay.
            ser = ser.replaceAll(" *$", "");
        }
        return ser;
    }

    /**
     * Reads the device's ipAdEntAddr row for the configured IP. When no row comes back, the IP is
     * taken to be a broadcast address. A missing adapter, no reply or a remote error also yields
     * true.
     */
    public boolean isBroadcastAddress()
    {
        if (adapter == null)
        {
            log.error("getSerialNumber: Not connected to equipment");
            return true;
        }
        try
        {
            Object result = adapter.getAttribute("ipAdEntAddr." + config.getIp(), true, null);
            return (result == null);
        }
        catch (EnvironmentException ee)
        {
            // No answer on request -> Broadcast address
            return true;
        }
        catch (RemoteException e)
        {
            return true;
        }
    }

    /**
     * Builds its own short-lived adapter with the standard type, leaving the instance's adapter
     * untouched, and returns an empty string when no adapter can be made.
     */
    public String getSysDescr(String ip, String community)
    {
        SnmpAdapter adapter = getAdapter(ip, community);
        if (adapter != null)
        {
            return (String) adapter
                    .getAttribute(ATTR_SYSDESCR, null);
        }
        return "";
    }

    public String getSysObjectId(String ip, String community)
    {
        log.warn("getSysObjectId not implemented");
        return "";
    }

    public SnmpAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * Shortcut for the standard "STD" type with no extra properties.
     */
    public static SnmpAdapter getAdapter(String ip, String community)
    {
        SnmpAdapter adapter = getAdapter(ip, community, "STD", new Properties());
        return adapter;
    }

    /**
     * Shortcut for the standard "STD" type with the caller's properties.
     */
    public static SnmpAdapter getAdapter(String ip, String community, Properties props)
    {
        SnmpAdapter adapter = getAdapter(ip, community, "STD", props);
        return adapter;
    }

    /**
     * Like the general getAdapter, but the properties carry a user and password instead of a
     * community, and the type is fixed to "MLTN". If no "MLTN" entry is configured, only the
     * equipment id is set. Any exception is logged and gives null.
     */
    public static SnmpAdapter getMLAdapter(String ip, String user, String pass)
    {
        SnmpAdapter adapter = null;
        if (log.isDebugEnabled())
        {
            log.debug("getAdapter:" + ip + " " + user);
        }

        try
        {
            SnmpProperties prop = new SnmpProperties(ip, user, pass);
            SnmpConfigEntry configEntry = getConfigEntry("MLTN");
            if (configEntry != null)
            {
                prop.setSnmpConfigEntry(configEntry);
            }
            else
            {
                prop.setEqId("MLTN");
            }
            Collection mibs = factory.getSTDMibs();
            prop.setMibList(mibs);
            adapter = factory.getAdapter(prop);
            if (adapter == null)
            {
                log.warn("load: Could not find SnmpFactory in resource list");

                Class c = Class.forName("no.dravivio.il.cyberons.CybAdapter");
                adapter = (SnmpAdapter) c.newInstance();
                adapter.setConfig(prop);
            }
            return adapter;
        }
        catch (Exception ex)
        {
            log.error("load: got exception", ex);
        }
        return null;
    }

    /**
     * Builds an adapter for the given type. If an entry for that type exists it is attached;
     * otherwise only the equipment id is set to the type name. The standard MIBs are always
     * attached. When the factory returns no adapter, the named adapter class is loaded by
     * reflection instead. Any exception is logged and gives null.
     */
    public static SnmpAdapter getAdapter(String ip, String community, String neType, Properties properties)
    {
        SnmpAdapter adapter = null;
        if (log.isDebugEnabled())
        {
            log.debug("getAdapter:" + ip + " " + community);
        }
        try
        {
            SnmpProperties prop = factory.getDefaultProperties();
            prop.setIp(ip);
            prop.setCommunity(community);
            // The caller's properties are merged after the IP and community are set, so keys they
            // share replace those two values.
            prop.putAll(properties);
            SnmpConfigEntry configEntry = getConfigEntry(neType);
            if (configEntry != null)
            {
                prop.setSnmpConfigEntry(configEntry);
            }
            else
            {
                prop.setEqId(neType);
            }
            Collection mibs = factory.getSTDMibs();
            prop.setMibList(mibs);
            adapter = factory.getAdapter(prop);
            if (adapter == null)
            {
                log.warn("load: Could not find SnmpFactory in resource list");

                Class c = Class.forName("no.dravivio.il.cyberons.CybAdapter");
                adapter = (SnmpAdapter) c.newInstance();
                adapter.setConfig(prop);
            }
            return adapter;
        }
        catch (Exception ex)
        {
            log.error("load: got exception", ex);
        }
        return null;
    }

    /**
     * Returns the first matching candidate in comparator order, so more specific signatures are
     * tried before looser ones. Returns null when no candidate matches.
     */
    private SnmpConfigEntry detectType(SnmpAdapter adapter)
    {
        SnmpConfigEntry result = null;
        Collection<SnmpConfigEntry> entries = new TreeSet<SnmpConfigEntry>(
                configEntryComparator);
        //Retrieve the appication name. The name is the Component reference
        String appName = ApplicationRunner.getCurrentProfile().getName();
        Component appComp = ComponentListImpl.getInstance().getComponent(appName);
        List<String> neList = null;
        Set<SnmpConfigEntry> availableConts = signatureMgr.getContainers();
        if (appComp != null)
        {
            // If the current application's component lists NeTypes, only entries whose id appears
            // there are candidates; these are compared by id, not by type.
            neList = appComp.getPropertyList("NeTypes");
        }
        if (neList == null)
        {
            entries.addAll(availableConts);
        }
        else
        {
            //if a list of NeTyoes is found, only add entries for these types into the entries collection
            for (SnmpConfigEntry entry : availableConts)
            {
                if (neList.contains(entry.getId().getId()))
                {
                    entries.add(entry);
                }
            }
        }
        // OID values are shared between all candidate entries
        Map<String, String> cachedOids = new HashMap<String, String>();
        // The shared cache means an OID value read while testing one entry is reused for later
        // entries instead of being fetched again.
        for (Iterator i = entries.iterator(); i.hasNext();)
        {
            SnmpConfigEntry e = (SnmpConfigEntry) i.next();
            if (matches(e, adapter, cachedOids))
            {
                result = e;
                break;
            }
        }

        return result;
    }

    /**
     * This method tries all signatures of all neTypes for an ip in order to
     * automatically detect what type is connected to the ip in question.
     */
    public String detectType(String ip, String community)
    {
        SnmpAdapter adapter = getAdapter(ip, community);
        SnmpConfigEntry entry = (adapter == null) ? null : detectType(adapter);
        if (entry != null)
        {
            String mappingType = entry.getType();
            if (mappingType == null)
            {
                return mappingType;
            }
            else
            {
                ComponentList list = ComponentListImpl.getInstance();
                Set nes = list.getComponentNames("NE");
                if (nes.contains(mappingType))
                {
                    return mappingType;
                }
                else
                {
                    return null;
                }
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Orders entries by how specific their signature map is. Fewer null values come first, then
     * more non-null values, then more signatures, then the id string as tie-breaker. For example,
     * {a:"x", b:null} against {a:"x"} gives n1 - n2 = 1, so {a:"x"} comes first. {a:"x", b:"y"}
     * against {a:"x"} gives (1 - 0) - (2 - 0) = -1, so the two-value entry comes first.
     */
    static Comparator configEntryComparator = new Comparator()
    {

        public int compare(Object o1, Object o2)
        {

            SnmpConfigEntry e1 = (SnmpConfigEntry) o1;
            SnmpConfigEntry e2 = (SnmpConfigEntry) o2;

            Map m1 = e1.getSignature();
            Map m2 = e2.getSignature();

            int sc1 = e1.getSignatures().size();
            int sc2 = e2.getSignatures().size();

            Collection v1 = m1.values();
            Collection v2 = m2.values();

            int n1 = cardinality(null, v1);
            int n2 = cardinality(null, v2);

            // The one containing most nulls should be after in the list
            int result = n1 - n2;

            if (result == 0)
            {
                result = v2.size() - n2 - (v1.size() - n1);
            }

            if (result == 0)
            {
                // If sc1 = 3 and sc2 = 1, the result is -2, so the entry with more signatures
                // sorts earlier.
                result = sc2 - sc1;
            }

            if (result == 0)
            {
                result = e1.getId().toString().compareTo(e2.getId().toString());
            }

            return result;
        }
    };

    /**
     * Counts the elements equal to obj, with null matching null elements. For example, a null obj
     * over [null, "a", null] gives 2.
     */
    static int cardinality(Object obj, Collection col)
    {
        int count = 0;
        for (Iterator it = col.iterator(); it.hasNext();)
        {
            Object elt = it.next();
            if (null == obj && null == elt || obj != null
                    && obj.equals(elt))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Tries each signature of the entry in list order. OIDs already cached are taken from the
     * cache, and the rest are fetched from the device in one request. The first signature that
     * matches ends the search and returns true.
     */
    private boolean matches(SnmpConfigEntry entry, SnmpAdapter adapter,
            Map<String, String> cachedOids)
    {
        List<Map<String, String>> signatures = entry.getSignatures();

        for (Map<String, String> sig : signatures)
        {
            Map<String, String> values = new HashMap<String, String>();
            List<String> oids = new ArrayList<String>(sig.keySet());
            String oid;

            for (Iterator<String> iter = oids.iterator(); iter.hasNext();)
            {
                oid = iter.next();
                // Values are cached as returned: keyed without the scalar ".0" index
                String key = oid.endsWith(".0") ? oid.substring(0, oid.length() - 2) : oid;
                String cachedVal = cachedOids.get(key);

                if (cachedVal != null)
                {
                    values.put(key, cachedVal);
                    iter.remove();
                }
            }

            // Skips the device request when the cache answered every OID of this signature.
            if (!oids.isEmpty())
            {
                Map resourceValues = adapter.getAttributes(oids, true, null);
                cachedOids.putAll(resourceValues); // Cache the values
                values.putAll(resourceValues); // Set the values
            }

            // A signature for which no value at all was obtained never matches, even if all of its
            // expected values are null.
            if (!values.isEmpty())
            {
                boolean signatureMatch = true;

                for (Iterator<String> keys = sig.keySet().iterator(); keys.hasNext();)
                {
                    oid = keys.next();
                    String sigval = sig.get(oid);
                    // Scalar OIDs are looked up without the ".0" index
                    if (oid.endsWith(".0"))
                    {
                        oid = oid.substring(0, oid.length() - 2);
                    }
                    String value = values.get(oid);
                    // A null expected value acts as a wildcard. A non-null one needs the device
                    // value present and equal; for example, expecting "X" fails on a missing value
                    // and on "Y".
                    if ((value == null && sigval != null) || (value != null && sigval != null && !value.equals(sigval)))
                    {
                        signatureMatch = false;
                    }
                }
                if (signatureMatch)
                {
                    setConfig(entry, adapter);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only entries that have authentication data are written into the adapter's configuration;
     * other entries leave it unchanged.
     */
    private void setConfig(SnmpConfigEntry entry, SnmpAdapter adapter)
    {
        if (entry.getAuthentication() != null)
        {
            SnmpProperties conf = adapter.getConfig();
            conf.setSnmpConfigEntry(entry);
            adapter.setConfig(conf);
        }
    }

    /**
     * True when an entry exists for the type and it names no discovery class or names this class;
     * false for unknown types or for entries bound to another discovery class.
     */
    public boolean support(String eqType)
    {
        SnmpConfigEntry entry = getConfigEntry(eqType);
        if (entry != null)
        {
            String discoveryClass = entry.getDiscoveryClass();

            // No discoveryclass for entry, assume it works

            if (discoveryClass != null && !discoveryClass.equals(SnmpDiscovery.class.getName()))
            {
                return false;
            }
        }
        return entry != null;
    }

    /**
     * Loads a "virtual" root with a config.
     *
     * @param eqType the Equipment type
     * @param properties Property object containing configuration properties
     *
     * @return a "virtual" MOID for the root
     */
    public MOID loadRoot(String eqType, Properties properties, String user, String password, RID rid)
    {
        // Expects the Properties argument to be an SnmpProperties, otherwise the cast throws
        // ClassCastException. No device is contacted, and the root MOID is built only from the
        // entry's configured root class, root OID and the given RID.
        config = (SnmpProperties) properties;
        SnmpConfigEntry entry = getConfigEntry(eqType);
        if (entry != null)
        {

            try
            {
                ServiceLocator locator = ServiceLocator.getInstance();
                MBeanContainer container = (MBeanContainer) locator.lookup("MBeanContainer", true);
                ManagementServer server = (ManagementServer) locator.lookup("ManagementServer", true);

                String eqRootClass = entry.getEqRootClass();
                String eqRootOid = entry.getEqRootOid();
                if (eqRootClass == null || eqRootOid == null)
                {
                    log.fatal("eqroot not defined in " + eqType + ".snmpsig.xml");
                    return null;
                }
                MOID eqMoid = new MOID(eqRootClass, eqRootOid, rid);

                config.setSnmpConfigEntry(entry);
                SnmpResource snmpResource = new SnmpResource(rid, config);
                container.insertMResource(snmpResource);
                // The resource is registered before the server creates the root MOID. Any failure
                // in the lookups or creation is logged and gives null.
                server.create(eqMoid, null, null);
                return eqMoid;
            }
            catch (Exception e)
            {
                log.error("loadRoot", e);
                return null;
            }
        }
        else
        {
            log.error("Unable to find appropriate equipment loader!");
            return null;
        }
    }

    public String getAuthMessage()
    {
        // Not used by this class
        return null;
    }
}
