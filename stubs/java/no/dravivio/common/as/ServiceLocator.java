/** Stand-in for the host platform's service registry: services registered by name. */
package no.dravivio.common.as;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the process's named services ("SnmpFactory", "MBeanContainer", "ConfigManager", ...).
 * The host registers them at start; the code looks them up.
 */
public class ServiceLocator {

    private static final Logger log = Logger.getLogger(ServiceLocator.class);
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private final Map<String, Object> services = new HashMap<String, Object>();

    private ServiceLocator() {
    }

    /** Returns the process's service locator. */
    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    /** Registers service under name, replacing any service of that name. */
    public synchronized void register(String name, Object service) {
        services.put(name, service);
    }

    /**
     * Returns the service of that name, or null if none is registered. A missing service that
     * must exist is logged as an error.
     */
    public synchronized Object lookup(String name, boolean mustExist) {
        Object service = services.get(name);
        if (service == null && mustExist) {
            log.error("Service not registered: " + name);
        }
        return service;
    }
}
