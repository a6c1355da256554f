/** Stand-in for the host platform's exception: an operation on a managed object (such as a row create or delete) fails. */
package no.dravivio.mgt;

/**
 * Thrown when an operation on a managed object (such as a row create or delete) fails.
 */
public class OperationException extends RuntimeException {

    /**
     * Creates the exception with a message.
     */
    public OperationException(String message) {
        super(message);
    }
}
