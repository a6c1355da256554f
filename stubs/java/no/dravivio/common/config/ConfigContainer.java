/** Stand-in for the host platform's config container: the settings of one id of one config kind. */
package no.dravivio.common.config;

/**
 * Settings loaded from one config file, as named values.
 */
public interface ConfigContainer {

    /** Returns the container's id. */
    public ConfigId getId();

    /** Returns the value stored under key, or null. */
    public Object get(Object key);
}
