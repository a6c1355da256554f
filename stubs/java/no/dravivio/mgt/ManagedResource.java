/** Stand-in for the host platform's managed resource: serves the managed objects of one resource. */
package no.dravivio.mgt;

/**
 * A managed resource (such as one network element): it serves the attributes of the managed
 * objects whose MOIDs carry its resource id.
 */
public interface ManagedResource {

    /**
     * Returns the id of this resource.
     */
    RID getRID();

    /**
     * Returns the value of one attribute of a managed object.
     */
    Object getAttribute(MOID moid, String attribute);

    /**
     * Returns the value of one attribute; supressError keeps failures out of the error log.
     */
    Object getAttribute(MOID moid, String attribute, boolean supressError);

    /**
     * Returns the named attributes of a managed object; null names all of them.
     */
    AttributeList getAttributes(MOID moid, String[] attributes);

    /**
     * Returns the named attributes; supressError keeps failures out of the error log.
     */
    AttributeList getAttributes(MOID moid, String[] attributes, boolean supressError);

    /**
     * True when the resource is connected to what it manages.
     */
    boolean isConnected();
}
