/** Stand-in for the host platform's ShutdownInProgressException. */
package no.dravivio.common.msg;

/**
 * Thrown when a component is used after its shutdown has begun.
 */
public class ShutdownInProgressException extends SystemException {

    /** Creates the exception naming the component that is shutting down. */
    public ShutdownInProgressException(String component) {
        super("Shutdown in progress: " + component);
    }
}
