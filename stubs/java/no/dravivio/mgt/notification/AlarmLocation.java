/** Stand-in for the host platform's alarm location: slot, port and cabinet/building location. */
package no.dravivio.mgt.notification;

import java.io.Serializable;

/**
 * Where in the equipment an alarm is: slot, port and CBKLM (cabinet, building, ... location).
 */
public class AlarmLocation implements Serializable {

    private final int slot;
    private final int port;
    private final String cbklm;

    /**
     * Creates a location; cbklm may be null.
     */
    public AlarmLocation(int slot, int port, String cbklm) {
        this.slot = slot;
        this.port = port;
        this.cbklm = cbklm;
    }

    public String toString() {
        return "slot=" + slot + ", port=" + port + (cbklm != null ? ", cbklm=" + cbklm : "");
    }
}
