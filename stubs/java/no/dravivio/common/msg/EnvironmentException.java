/** Stand-in for the host platform's EnvironmentException. */
package no.dravivio.common.msg;

/**
 * Thrown when the environment fails, e.g. the device does not answer or a needed piece is missing.
 */
public class EnvironmentException extends SystemException {

    /** Creates the exception with a message. */
    public EnvironmentException(String message) {
        super(message);
    }

    /** Creates the exception with a message and its cause. */
    public EnvironmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
