/** Stand-in for the host platform's system failure exception. */
package no.dravivio.common.msg;

/**
 * A failure outside the caller's control (device, network, environment). Its subclasses tell
 * which kind.
 */
public class SystemException extends AxxRuntimeException {

    /** Creates the exception with a message. */
    public SystemException(String message) {
        super(message);
    }

    /** Creates the exception with a message and its cause. */
    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
