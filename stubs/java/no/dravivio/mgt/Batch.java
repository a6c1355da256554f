/** Stand-in for the host platform's batch: a list of operations run in one call on a resource. */
package no.dravivio.mgt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of operations to run in order. In operation mode 1 the batch stops at the first failed
 * operation; in any other mode a failure stays on its operation and the next one runs.
 */
public class Batch implements Serializable {

    private final List<BatchOp> ops;
    private final int operationMode;
    private volatile boolean cancelled = false;

    /**
     * Creates a batch of the given operations.
     */
    public Batch(List<BatchOp> ops, int operationMode) {
        this.ops = new ArrayList<BatchOp>(ops);
        this.operationMode = operationMode;
    }

    /**
     * Returns the operations in order.
     */
    public List<BatchOp> getBatchList() {
        return ops;
    }

    /**
     * Returns the operation mode: 1 stops at the first failure.
     */
    public int getOperationMode() {
        return operationMode;
    }

    /**
     * True once the batch has been cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
