/** Stand-in for the host platform's id of a config container. */
package no.dravivio.common.config;

import java.io.Serializable;

/**
 * The id of a config container, such as an equipment type ("MIB_II"); toString gives the id.
 */
public class ConfigId implements Serializable {

    private final String id;

    /** Creates the id. */
    public ConfigId(String id) {
        this.id = id;
    }

    /** Returns the id. */
    public String getId() {
        return id;
    }

    /** Returns the id. */
    public String toString() {
        return id;
    }
}
