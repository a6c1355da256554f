/** Stand-in for the host platform's CommunicationException. */
package no.dravivio.common.msg;

/**
 * Thrown when the communication with the remote side fails.
 */
public class CommunicationException extends SystemException {

    /** Creates the exception with a message. */
    public CommunicationException(String message) {
        super(message);
    }
}
