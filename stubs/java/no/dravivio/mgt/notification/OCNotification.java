/** Stand-in for the host platform's object creation notification. */
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * Tells that a managed object (the source) was created.
 */
public class OCNotification extends Notification {

    /** Creates an object creation notification about source. */
    public OCNotification(MOID source, long sequenceNumber) {
        super(NT_OBJECT_CREATION, source, sequenceNumber);
    }
}
