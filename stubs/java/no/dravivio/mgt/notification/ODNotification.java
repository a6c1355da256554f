/** Stand-in for the host platform's object deletion notification. */
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * Tells that a managed object (the source) was deleted.
 */
public class ODNotification extends Notification {

    /** Creates an object deletion notification about source. */
    public ODNotification(MOID source, long sequenceNumber) {
        super(NT_OBJECT_DELETION, source, sequenceNumber);
    }
}
