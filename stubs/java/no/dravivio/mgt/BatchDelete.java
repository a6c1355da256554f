/** Stand-in for the host platform's batch operation that deletes a managed object. */
package no.dravivio.mgt;

/**
 * Deletes the managed object with the given id.
 */
public class BatchDelete extends BatchOp {

    private final MOID moid;

    /**
     * Creates the operation.
     */
    public BatchDelete(MOID moid) {
        super(2);
        this.moid = moid;
    }

    /**
     * Returns the id of the object to delete.
     */
    public MOID getMoid() {
        return moid;
    }
}
