/** Stand-in for the host platform's cache factory: one cache per class, config and instance. */
package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;

/**
 * Makes and keeps caches. A cache is an instance of the given class, made with the constructor
 * (String id, ConfigContainer config); its config is the "cache" config container of configId,
 * or an empty container of that id when there is none.
 */
public class CacheFactory {

    /** Config kind of the cache settings. */
    public static final String CONFIG_KIND = "cache";

    /** Caches by instance id, then by class name and config id. */
    private final Map<String, Map<String, Cache>> caches =
        new HashMap<String, Map<String, Cache>>();

    /**
     * Returns the cache of that class for the config id and instance (e.g. equipment type and
     * IP address), making it on first use.
     */
    public synchronized Cache getCache(String className, String configId, String instanceId)
        throws ReflectiveOperationException {
        Map<String, Cache> ofInstance = caches.get(instanceId);
        if (ofInstance == null) {
            ofInstance = new HashMap<String, Cache>();
            caches.put(instanceId, ofInstance);
        }
        String key = className + "/" + configId;
        Cache cache = ofInstance.get(key);
        if (cache == null) {
            ConfigContainer config =
                ConfigManager.Default.lookup().getContainer(CONFIG_KIND, configId, false);
            if (config == null) {
                ConfigContainerImpl empty = new ConfigContainerImpl();
                empty.setId(configId);
                config = empty;
            }
            cache = (Cache) Class.forName(className)
                .getConstructor(String.class, ConfigContainer.class)
                .newInstance(configId + ":" + instanceId, config);
            ofInstance.put(key, cache);
        }
        return cache;
    }

    /** Flushes and forgets every cache of the instance. */
    public synchronized void closeCache(String instanceId) {
        Map<String, Cache> ofInstance = caches.remove(instanceId);
        if (ofInstance != null) {
            for (Iterator<Cache> i = ofInstance.values().iterator(); i.hasNext();) {
                i.next().flush();
            }
        }
    }
}
