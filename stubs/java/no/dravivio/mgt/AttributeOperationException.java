/** Stand-in for the host platform's exception: reading or writing an attribute of a managed object fails. */
package no.dravivio.mgt;

/**
 * Thrown when reading or writing an attribute of a managed object fails.
 */
public class AttributeOperationException extends RuntimeException {

    /**
     * Creates the exception with a message.
     */
    public AttributeOperationException(String message) {
        super(message);
    }
}
