/** Stand-in for the host platform's application error exception. */
package no.dravivio.common.msg;

/**
 * An error in the application itself (unsupported operation, bad settings); not a
 * SystemException.
 */
public class ApplicationException extends AxxRuntimeException {

    /** Creates the exception with a message. */
    public ApplicationException(String message) {
        super(message);
    }

    /** Creates the exception with a message and its cause. */
    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
