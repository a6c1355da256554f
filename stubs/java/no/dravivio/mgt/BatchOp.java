/** Stand-in for the host platform's batch operation: its kind, and its result or failure. */
package no.dravivio.mgt;

import java.io.Serializable;

import no.dravivio.common.msg.SystemException;

/**
 * One operation of a batch. Types: 1 create, 2 delete, 3 set, 4 invoke, 5 get. After the batch has
 * run, the operation holds its result or its exception.
 */
public abstract class BatchOp implements Serializable {

    private static final String[] TYPE_NAMES = {"create", "delete", "set", "invoke", "get"};

    private final int type;
    private Object result;
    private SystemException exception;

    /**
     * Creates an operation of the given type.
     */
    protected BatchOp(int type) {
        this.type = type;
    }

    /**
     * Returns the operation type: 1 create, 2 delete, 3 set, 4 invoke, 5 get.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the type's name, such as "create", or "unknown".
     */
    public String getTypeString() {
        return type >= 1 && type <= TYPE_NAMES.length ? TYPE_NAMES[type - 1] : "unknown";
    }

    /**
     * Stores the result of the operation.
     */
    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Returns the result of the operation.
     */
    public Object getResult() {
        return result;
    }

    /**
     * Stores the failure of the operation.
     */
    public void setException(SystemException exception) {
        this.exception = exception;
    }

    /**
     * Returns the failure of the operation, or null.
     */
    public SystemException getException() {
        return exception;
    }
}
