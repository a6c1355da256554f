/** Stand-in for the host platform's exception: no managed object or resource has the given id. */
package no.dravivio.mgt;

/**
 * Thrown when no managed object or resource has the given id.
 */
public class InstanceNotFoundException extends RuntimeException {

    /**
     * Creates the exception with a message.
     */
    public InstanceNotFoundException(String message) {
        super(message);
    }
}
