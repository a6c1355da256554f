/** Stand-in for the host platform's resource id: names one managed resource (network element). */
package no.dravivio.mgt;

import java.io.Serializable;

/**
 * Resource id: the name of one managed resource, such as its IP address. Equal ids name the same
 * resource.
 */
public class RID implements Serializable {

    private final String id;

    /**
     * Creates a resource id from its name.
     */
    public RID(String id) {
        this.id = id;
    }

    /**
     * Returns the name of the resource.
     */
    public String getId() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof RID && java.util.Objects.equals(id, ((RID) o).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Returns the name of the resource.
     */
    public String toString() {
        return id;
    }
}
