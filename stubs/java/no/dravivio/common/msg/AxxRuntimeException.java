/** Stand-in for the host platform's base of its unchecked exceptions. */
package no.dravivio.common.msg;

/**
 * Base of the platform's unchecked exceptions.
 */
public class AxxRuntimeException extends RuntimeException {

    /** Creates the exception with a message. */
    public AxxRuntimeException(String message) {
        super(message);
    }

    /** Creates the exception with a message and its cause. */
    public AxxRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
