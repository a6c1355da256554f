/** Stand-in for the host platform's batch operation that creates a managed object. */
package no.dravivio.mgt;

/**
 * Creates an object of the MOID's class, with the MOID's object id as context and the given
 * attributes. The result is the new object's MOID.
 */
public class BatchCreate extends BatchOp {

    private final MOID moid;
    private final AttributeList attributes;

    /**
     * Creates the operation.
     */
    public BatchCreate(MOID moid, AttributeList attributes) {
        super(1);
        this.moid = moid;
        this.attributes = attributes;
    }

    /**
     * Returns the class and context of the object to create.
     */
    public MOID getMoid() {
        return moid;
    }

    /**
     * Returns the attributes of the new object.
     */
    public AttributeList getAttributeList() {
        return attributes;
    }
}
