package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.im.common.ComProperties;

/**
 * Object contaning connection data for SNMP connection
 */
public class SnmpProperties extends ComProperties implements Cloneable {

    /** Trap port property name. */
    public static final String A_TRAPPORT = "TrapPort";
    /** Community string property name. */
    public static final String A_COMMUNITY = "Community";
    /** Mib list property name. */
    public static final String A_MIBLIST = "MibList";
    /** remove view report retries property name. */
    public static final String A_MAX_REPORT_RETRIES = "MaxRemoveReportRetries";
    /** Max SNMP request property name. */
    public static final String A_MAX_REQUESTS = "MaxConcurrentSnmpRequests";
    /** Default property values. */
    public static Map<String, Object> defaults = new HashMap<String, Object>();

    static {
        // read SNMP specific configuration parameters from axxprofile
        String timeout = ApplicationRunner.getCurrentProfile().
                         getProperty("SNMP.defaultTimeout");
        // Profile values override the built-in constants. A non-numeric profile value makes new
        // Integer throw during class initialization, so the class fails to load.
        if(timeout == null) {
            timeout = String.valueOf(SnmpConstants.DEFAULT_TIMEOUT);
        }
        String retries = ApplicationRunner.getCurrentProfile().
                         getProperty("SNMP.defaultRetries");
        if (retries == null) {
            retries = String.valueOf(SnmpConstants.DEFAULT_RETRIES);
        }

        defaults.put("Port", new Integer(SnmpConstants.DEFAULT_PORT));
        defaults.put(A_TRAPPORT, new Integer(SnmpConstants.DEFAULT_TRAPPORT));
        defaults.put("Timeout", new Integer(timeout));
        defaults.put("Retries", new Integer(retries));
        // Ping timeout and retries share the same values as ordinary requests.
        defaults.put("PingTimeout", new Integer(timeout));
        defaults.put("PingRetries", new Integer(retries));
        defaults.put("Port", new Integer(SnmpConstants.DEFAULT_PORT));
        defaults.put(A_TRAPPORT, new Integer(SnmpConstants.DEFAULT_TRAPPORT));
        // These lists are single shared instances. Any properties object without its own value
        // returns the same list, so changing it affects all of them.
        defaults.put(A_MIBLIST, new ArrayList()); // List of mibs to use
        defaults.put("IpAliases", new ArrayList()); // List of IP-aliases
    }
    /** SNMP configuration instance type. */
    public transient SnmpConfigEntry configEntry;

    /**
    * Creates properties for the given IP address, user and community.
    *
    * @param ip The IP address
    * @param userName The user name
    * @param community The community
    */
    public SnmpProperties(String ip, String userName, String community) {
        setIp(ip);
        setCommunity(community);
        setUsername(userName);
    }

    /**
    * Creates properties for the given IP address and community.
    *
    * @param ip The IP address
    * @param community The community
    */
    public SnmpProperties(String ip, String community) {
        setIp(ip);
        setCommunity(community);
    }

    /**
    * Constructor for the SnmpProperties object
    *
    * @param ip The IP address
    * @param community The community
    * @param def Default properties
    */
    public SnmpProperties(String ip, String community, Properties def) {
        super(def);
        setIp(ip);
        setCommunity(community);
    }

    /**
     * Constructor for the SnmpProperties object
     *
     * @param ip The IP address
     * @param community The community
     * @param retries Number of retries
     * @param timeout Request timeout
     */
    public SnmpProperties(String ip, String community,
                          int retries, int timeout) {
        // Retries and timeout are set after ip and community and override any defaults.
        this(ip, community);
        setRetries(retries);
        setTimeout(timeout);
    }

    /**
     * Associates this properties object with a snmp config entry.
     *
     * @param entry A snmp configuration entry.
     */
    public void setSnmpConfigEntry(SnmpConfigEntry entry) {
        configEntry = entry;
        // Tag properties to avoid eqId being hardcoded
        if (entry != null && entry.getType() != null) {
            put("EQID", null); // Will cause the config entry to be used (dynamic)
        }
    }

    /**
     * Returns the associated SNMP configuration entry, if any.
     *
     * @return A snmp configuration entry, or null.
     */
    public SnmpConfigEntry getSnmpConfigEntry() {
        return configEntry;
    }

    /**
    * Gets the user attribute of the SnmpProperties object
    *
    * @return The user value
    */
    public String getUser() {
        return (getUsername());
    }

    /**
    * Gets the community attribute of the SnmpProperties object
    *
    * @return The community value
    */
    public String getCommunity() {
        return (String) get(A_COMMUNITY);
    }

    /**
     * Returns the trap port.
     *
     * @return An SNMP trap port number.
     */
    public int getTrapPort() {
        // Returns -1 when no trap port can be found.
        return getInt(A_TRAPPORT, -1);
    }

    /**
     * Returns the maximum number of remove report retries.
     *
     * @return An integer
     */
    public int getRemoveReportRetries() {
        // Returns 5 when no retry limit can be found.
        return getInt(A_MAX_REPORT_RETRIES, 5);
    }

    /**
     * Returns the maximum number of concurrent SNMP requests.
     *
     * @return An integer
     */
    public int getMaxSnmpRequests() {
        return getInt(A_MAX_REQUESTS, -1);
    }

    /**
    * Sets the community attribute of the SnmpProperties object
    *
    * @param string The new community value
    */
    public void setCommunity(String string) {
        put(A_COMMUNITY, string);
    }

    /**
    * Gets the mibList
    *
    * @return The mibList value
    */
    public Collection getMibList() {
        return (Collection) get(A_MIBLIST);
    }

    /**
    * Sets the mibList
    *
    * @param collection
    */
    public void setMibList(Collection collection) {
        put(A_MIBLIST, collection);
    }

    /**
     * Returns a printable form of the configuration of this object.
     *
     * @return Description of the configuration
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SnmpProperties[ip=" + getIp());
        sb.append(", eq=" + getEqId());
        sb.append(", community=" + getCommunity());
        sb.append(", retries=" + getRetries());
        sb.append(", timeout=" + getTimeout());
        sb.append(", port=" + getPort());
        sb.append("]");
        return (sb.toString());
    }

    /**
     * Returns the equipmentId, falling back to the config entry type.
     *
     * @return String
     */
    @Override
    public String getEqId() {
        String result = super.getEqId();
        // An explicitly stored eqId wins. Otherwise the detected entry's type is used.
        if (result == null && configEntry != null) {
            result = configEntry.getType();
        }
        return result;
    }

    /**
     * Replaces default with local.
     *
     * @param key Defaults key
     * @return Corresponding local config value
     */
    @Override
    public Object get(Object key) {
        // Lookup order is local value, then the per-instance defaults given to the constructor,
        // then the config entry (only when instance defaults exist), then the static defaults map.
        Object result = super.get(key);
        if (result == null &&
            super.defaults != null) result = super.defaults.get(key);
        if (result == null &&
            super.defaults != null
            && configEntry != null) {
            result = configEntry.get(key);
        }
        if (result == null) {
            // The unqualified defaults here is this class's static map, not the inherited
            // per-instance one.
            result = defaults.get(key);
        }
        return result;

    }

    /**
     * Sets the trap port.
     *
     * @param port New trap port.
     */
    public void setTrapPort(int port) {
        put(A_TRAPPORT, new Integer(port));
    }
}
