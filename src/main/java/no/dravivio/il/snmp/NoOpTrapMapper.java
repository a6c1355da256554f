/*
 * Trap mapper that maps every trap to null, producing no notification.
 */
package no.dravivio.il.snmp;

import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

public class NoOpTrapMapper implements TrapMapper {
    public Notification mapTrap(Trap trap, RID rid) {
        return null;
    }
}
