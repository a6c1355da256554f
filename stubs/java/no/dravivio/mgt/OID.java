/** Stand-in for the host platform's object id: the instance part of a managed object id. */
package no.dravivio.mgt;

import java.io.Serializable;

/**
 * Object id: names one instance of a managed object class within a resource, for example
 * "eqroot", "seq:5" or "&lt;ctx&gt;ifTable:3". Equal ids name the same instance.
 */
public class OID implements Serializable {

    private final String id;

    /**
     * Creates an object id from its text.
     */
    public OID(String id) {
        this.id = id;
    }

    /**
     * Returns the text of the id.
     */
    public String getId() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof OID && java.util.Objects.equals(id, ((OID) o).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Returns the text of the id.
     */
    public String toString() {
        return id;
    }
}
