package no.dravivio.il.snmp;

import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

/**
 * Maps a trap from a network element into a notification.
 */
public interface TrapMapper {

    /**
     * Maps the trap received from the resource rid. Returns null when the trap gives no
     * notification.
     */
    public Notification mapTrap(Trap trap, RID rid);
}
