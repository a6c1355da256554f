/** Stand-in for the host platform's exception: reading or writing a set of attributes fails. */
package no.dravivio.mgt;

/**
 * Thrown when reading or writing several attributes of a managed object fails. It is also stored
 * as the value of an attribute that could not be read.
 */
public class AttributesOperationException extends AttributeOperationException {

    private final MOID moid;

    /**
     * Creates the exception with a message.
     */
    public AttributesOperationException(String message) {
        this(null, message);
    }

    /**
     * Creates the exception for the given managed object.
     */
    public AttributesOperationException(MOID moid, String message) {
        super(message);
        this.moid = moid;
    }
}
