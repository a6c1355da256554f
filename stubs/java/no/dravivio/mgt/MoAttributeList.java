/** Stand-in for the host platform's attribute list of one managed object. */
package no.dravivio.mgt;

import java.io.Serializable;

/**
 * The attributes of one managed object, together with its id.
 */
public class MoAttributeList implements Serializable {

    private final MOID moid;
    private final AttributeList attributes;

    /**
     * Creates the list for the given object.
     */
    public MoAttributeList(MOID moid, AttributeList attributes) {
        this.moid = moid;
        this.attributes = attributes;
    }

    /**
     * Returns the id of the object.
     */
    public MOID getMOID() {
        return moid;
    }

    /**
     * Returns the attributes.
     */
    public AttributeList getAttributeList() {
        return attributes;
    }

    /**
     * Returns "moid attributes".
     */
    public String toString() {
        return moid + " " + attributes;
    }
}
