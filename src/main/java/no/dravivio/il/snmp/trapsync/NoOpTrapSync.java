/*
 * Syncer that discards every notification, has no cache (getCache returns null), and reports both
 * kinds of resync as failed by returning false.
 */
package no.dravivio.il.snmp.trapsync;

import java.util.List;

import no.dravivio.mgt.notification.Notification;

public class NoOpTrapSync
        implements TrapSync {
    public void processNotification(Notification notif) {
        }

    public void processNotifications(List notifs) {
        }

    public TrapCacheImpl getCache() {
        return null;
        }

    public boolean softResync() {
        return false;
        }

    public boolean hardResync() {
        return false;
        }

    public void shutdown(boolean removeActiveAlarms) {
        }

    }
