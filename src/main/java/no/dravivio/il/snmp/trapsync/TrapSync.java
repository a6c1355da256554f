package no.dravivio.il.snmp.trapsync;

import java.util.List;

import no.dravivio.mgt.notification.Notification;

/**
 * Keeps the alarms of one resource in step with the network element: notifications mapped from
 * traps pass through it on their way to the listener, and it can resync the alarms.
 */
public interface TrapSync {

    /** Checks and passes on one notification. */
    public void processNotification(Notification notif);

    /** Checks and passes on a list of notifications. */
    public void processNotifications(List notifs);

    /**
     * Reads the current alarms from the element and brings the known alarms in line.
     *
     * @return false if the resync could not be made or another resync is running
     */
    public boolean softResync();

    /**
     * Removes all known alarms, then reads the current alarms from the element.
     *
     * @return false if the resync could not be made or another resync is running
     */
    public boolean hardResync();

    /**
     * Stops the syncer.
     *
     * @param removeActiveAlarms true to send removes for the alarms still active
     */
    public void shutdown(boolean removeActiveAlarms);
}
