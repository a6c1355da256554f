package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.Profile;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * The SnmpFactory over SNMP4J, registered by the host as "SnmpFactory". It hands out a new
 * SnmpAdapterImpl per call, wrapped in a read cache when the equipment type's setting "Cache"
 * asks for one. Profile settings SNMP.defaultPort and SNMP.defaultTrapPort, when set, replace
 * the built-in ports 161 and 162 of the default properties.
 */
public class SnmpFactoryImpl implements SnmpFactory {

    /** The service name. */
    public static final String NAME = "SnmpFactory";

    /** The MIB modules of standard SNMP devices (MIB-II). */
    public static final List<String> STD_MIBS =
        Collections.unmodifiableList(Arrays.asList("RFC1213-MIB"));

    /**
     * The signature entry's setting naming the read cache: CACHE_SNMP (CachedSNMPAdapter on the
     * "CacheFactory" service's SNMPCache) or CACHE_EHCACHE (SimplifiedCachedSNMPAdapter).
     */
    public static final String CACHE = "Cache";
    public static final String CACHE_SNMP = "snmpcache";
    public static final String CACHE_EHCACHE = "ehcache";

    /** Properties taken from the defaults when the adapter's properties do not set them. */
    private static final String[] CONNECTION_KEYS = {
        "Port", SnmpProperties.A_TRAPPORT, "Timeout", "Retries", "PingTimeout", "PingRetries"
    };

    /**
     * Returns a new adapter for the device the properties name, configured from them and the
     * config entry they carry; connection settings they lack come from the default properties.
     * The entry's setting CACHE picks the cache wrapper, if any.
     */
    public SnmpAdapter getAdapter(SnmpProperties props) {
        if (props == null) {
            return null;
        }
        SnmpProperties defaults = getDefaultProperties();
        for (int i = 0; i < CONNECTION_KEYS.length; i++) {
            if (!props.containsKey(CONNECTION_KEYS[i])) {
                props.put(CONNECTION_KEYS[i], defaults.get(CONNECTION_KEYS[i]));
            }
        }
        SnmpAdapter adapter = new SnmpAdapterImpl(props);
        SnmpConfigEntry entry = props.getSnmpConfigEntry();
        Object cache = (entry != null) ? entry.get(CACHE) : null;
        if (CACHE_EHCACHE.equals(cache)) {
            return new SimplifiedCachedSNMPAdapter(adapter, entry.getType(), props);
        }
        if (CACHE_SNMP.equals(cache)) {
            return new ListeningCachedAdapter(adapter, entry.getType(), props);
        }
        return adapter;
    }

    /**
     * A CachedSNMPAdapter that gets the host's notifications (the "NotificationHandler"
     * service, if registered) until it is shut down.
     */
    private static class ListeningCachedAdapter extends CachedSNMPAdapter
        implements NotificationListener {

        private final NotificationHandler handler = (NotificationHandler)
            ServiceLocator.getInstance().lookup("NotificationHandler", false);

        ListeningCachedAdapter(SnmpAdapter adapter, String eqType, SnmpProperties props) {
            super(adapter, eqType, props);
            if (handler != null) {
                handler.addNotificationListener(this, null, null);
            }
        }

        public void shutdown() {
            if (handler != null) {
                handler.removeNotificationListener(this);
            }
            super.shutdown();
        }
    }

    public String getName() {
        return NAME;
    }

    /** Returns a new list of the standard MIB modules. */
    public List<String> getSTDMibs() {
        return new ArrayList<String>(STD_MIBS);
    }

    /** Returns the trap port of the default properties. */
    public int getSnmpTrapPort() {
        return getDefaultProperties().getTrapPort();
    }

    /**
     * Returns new properties holding SnmpProperties.defaults (lists copied), with the ports from
     * the profile where it sets them.
     */
    public SnmpProperties getDefaultProperties() {
        SnmpProperties props = new SnmpProperties(null, null);
        Iterator<Map.Entry<String, Object>> it = SnmpProperties.defaults.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            Object value = e.getValue();
            props.put(e.getKey(), (value instanceof List) ? new ArrayList((List) value) : value);
        }
        Profile profile = ApplicationRunner.getCurrentProfile();
        String port = profile.getProperty("SNMP.defaultPort");
        if (port != null) {
            props.put("Port", Integer.valueOf(port.trim()));
        }
        String trapPort = profile.getProperty("SNMP.defaultTrapPort");
        if (trapPort != null) {
            props.setTrapPort(Integer.parseInt(trapPort.trim()));
        }
        return props;
    }
}
