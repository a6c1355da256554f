/** Stand-in for the host platform's base class of config containers. */
package no.dravivio.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of config containers: an id and named values. Containers of a config kind extend it and
 * are filled by the kind's XmlConfigLoader.
 */
public class ConfigContainerImpl implements ConfigContainer {

    private ConfigId id;
    private final Map<Object, Object> values = new HashMap<Object, Object>();

    /** Creates an empty container without id; the loading type manager sets it. */
    public ConfigContainerImpl() {
    }

    /** Returns the container's id. */
    public ConfigId getId() {
        return id;
    }

    /** Sets the container's id. */
    public void setId(String id) {
        this.id = new ConfigId(id);
    }

    /** Returns the value stored under key, or null. */
    public synchronized Object get(Object key) {
        return values.get(key);
    }

    /** Stores value under key. */
    public synchronized void add(Object key, Object value) {
        values.put(key, value);
    }

    /** Removes the value stored under key. */
    public synchronized void remove(Object key) {
        values.remove(key);
    }
}
