package no.dravivio.il.snmp;

import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * Brings the alarm state of a listener in line with the current alarms of a network element.
 */
public interface TrapSynchronizer {

    /**
     * Sends the current alarms of the element rid, read through adapter, to listener.
     */
    public void synchronizeTraps(SnmpAdapter adapter, RID rid, NotificationListener listener);
}
