/** Stand-in for the host platform's batch operation that reads attributes of a managed object. */
package no.dravivio.mgt;

/**
 * Reads the named attributes of one managed object. The result is an AttributeList.
 */
public class BatchGet extends BatchOp {

    private final MOID moid;
    private final String[] attributes;

    /**
     * Creates the operation.
     */
    public BatchGet(MOID moid, String[] attributes) {
        super(5);
        this.moid = moid;
        this.attributes = attributes;
    }

    /**
     * Returns the id of the object to read.
     */
    public MOID getMoid() {
        return moid;
    }

    /**
     * Returns the names of the attributes to read.
     */
    public String[] getAttributes() {
        return attributes;
    }
}
