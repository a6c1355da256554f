/** Stand-in for the host platform's event synchronisation failure. */
package no.dravivio.common.eventsynch;

/**
 * Thrown when a sync source cannot give an event or its last sequence number.
 */
public class SyncException extends Exception {

    /** Creates the exception with a message. */
    public SyncException(String message) {
        super(message);
    }
}
