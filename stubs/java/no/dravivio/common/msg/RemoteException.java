/** Stand-in for the host platform's RemoteException. */
package no.dravivio.common.msg;

/**
 * Thrown when the remote side answers with an error, e.g. it does not have the asked instance.
 */
public class RemoteException extends SystemException {

    /** Creates the exception with a message. */
    public RemoteException(String message) {
        super(message);
    }

    /** Creates the exception with a message and its cause. */
    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
