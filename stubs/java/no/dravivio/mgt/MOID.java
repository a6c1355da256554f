/** Stand-in for the host platform's managed object id: class name, object id and resource id. */
package no.dravivio.mgt;

import java.io.Serializable;
import java.util.Objects;

/**
 * Managed object id: the class name of a managed object, its object id within the resource and the
 * id of the resource that holds it. Any part may be null (a query pattern leaves parts out). An
 * object id may start with a context in angle brackets, as in "&lt;ctx&gt;ifTable:3".
 */
public class MOID implements Serializable {

    private final String classname;
    private final OID objectId;
    private final RID resourceId;

    /**
     * Creates an id from a class name, the object id text and the resource id.
     */
    public MOID(String classname, String objectId, RID resourceId) {
        this.classname = classname;
        this.objectId = objectId == null ? null : new OID(objectId);
        this.resourceId = resourceId;
    }

    /**
     * Returns the class name of the managed object.
     */
    public String getClassname() {
        return classname;
    }

    /**
     * Returns the object id, or null if none was given.
     */
    public OID getObjectId() {
        return objectId;
    }

    /**
     * Returns the id of the resource that holds the object.
     */
    public RID getResourceId() {
        return resourceId;
    }

    /**
     * Returns the context at the start of the object id, angle brackets included (for
     * "&lt;ctx&gt;ifTable:3" it is "&lt;ctx&gt;"), or "" when the object id has none.
     */
    public String getContext() {
        String id = objectId == null ? null : objectId.getId();
        if (id == null || !id.startsWith("<") || id.indexOf('>') < 0) {
            return "";
        }
        return id.substring(0, id.indexOf('>') + 1);
    }

    public boolean equals(Object o) {
        if (!(o instanceof MOID)) {
            return false;
        }
        MOID m = (MOID) o;
        return Objects.equals(classname, m.classname) && Objects.equals(objectId, m.objectId)
            && Objects.equals(resourceId, m.resourceId);
    }

    public int hashCode() {
        return Objects.hash(classname, objectId, resourceId);
    }

    /**
     * Returns "classname:objectId@resourceId", for example "no.dravivio.im.Alarms:alarms@10.0.0.1".
     */
    public String toString() {
        return classname + ":" + objectId + "@" + resourceId;
    }
}
