/** Stand-in for the host platform's batch operation that sets attributes of a managed object. */
package no.dravivio.mgt;

/**
 * Sets the given attributes of one managed object.
 */
public class BatchSet extends BatchOp {

    private final MoAttributeList attributes;

    /**
     * Creates the operation.
     */
    public BatchSet(MoAttributeList attributes) {
        super(3);
        this.attributes = attributes;
    }

    /**
     * Returns the object and the attributes to set.
     */
    public MoAttributeList getAttributes() {
        return attributes;
    }
}
