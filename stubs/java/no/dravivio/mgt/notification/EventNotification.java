/** Stand-in for the host platform's event notification: something happened that is not an alarm. */
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * An event on a managed object (the source).
 */
public class EventNotification extends Notification {

    private String eventId;
    private String description;

    /** Creates an event about source. */
    public EventNotification(MOID source, long sequenceNumber) {
        super(NT_EVENT, source, sequenceNumber);
    }

    /** Sets the event id: the kind of event. */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /** Sets the description. */
    public void setDescription(String description) {
        this.description = description;
    }

    protected String paramString() {
        return ", eventId=" + eventId + ", description=" + description;
    }
}
