/** Stand-in for the host platform's state change notification. */
package no.dravivio.mgt.notification;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Tells that state attributes of a managed object (the source) changed; carries the new states.
 */
public class StateChangeNotification extends Notification {

    private final AttributeList states;

    /** Creates a state change notification about source with the new state attributes. */
    public StateChangeNotification(MOID source, long sequenceNumber, AttributeList states) {
        super(NT_STATE_CHANGE, source, sequenceNumber);
        this.states = states;
    }

    protected String paramString() {
        return ", states=" + states;
    }
}
