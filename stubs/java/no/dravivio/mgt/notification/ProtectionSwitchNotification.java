/** Stand-in for the host platform's protection switch notification. */
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * A protection switch on a managed object (the source): traffic moved to or from a protecting unit.
 */
public class ProtectionSwitchNotification extends Notification {

    private String switchId;
    private String description;
    private int switchType;

    /** Creates a protection switch notification about source. */
    public ProtectionSwitchNotification(MOID source, long sequenceNumber) {
        super(NT_PROTECTION_SWITCH, source, sequenceNumber);
    }

    /** Sets the switch id: the kind of switch. */
    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }

    /** Sets the description. */
    public void setDescription(String description) {
        this.description = description;
    }

    /** Sets the switch type as configured for the trap. */
    public void setSwitchType(int switchType) {
        this.switchType = switchType;
    }

    protected String paramString() {
        return ", switchId=" + switchId + ", switchType=" + switchType + ", description=" + description;
    }
}
