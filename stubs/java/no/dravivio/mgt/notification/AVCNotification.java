/** Stand-in for the host platform's attribute value change notification. */
package no.dravivio.mgt.notification;

import no.dravivio.common.eventsynch.Syncable;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Tells that attributes of a managed object (the source) changed; carries the new values.
 * Sequenced, so that a sync manager can find and refetch lost ones.
 */
public class AVCNotification extends Notification implements Syncable {

    private final AttributeList attributes;

    /** Creates a value change notification about source with the changed attributes. */
    public AVCNotification(MOID source, long sequenceNumber, AttributeList attributes) {
        super(NT_AVC, source, sequenceNumber);
        this.attributes = attributes;
    }

    protected String paramString() {
        return ", attributes=" + attributes;
    }
}
