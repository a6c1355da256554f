/*
 * Factory whose syncers do no synchronizing. Each syncer forwards notifications straight to its
 * listener, if it has one, and reports every resync as successful. The factory's lifecycle methods
 * are empty, and isReady always returns true.
 */
package no.dravivio.il.snmp.trapsync;

import java.util.List;
import java.util.Properties;

import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;

public class DummyTrapSyncFactory
        implements SyncFactory {

    /**
     * Each instance holds its own TrapCacheImpl, created with the instance and returned by
     * getCache.
     */
    private class DummyTrapSync
            implements TrapSync {
        private NotificationListener nh = null;

        private TrapCacheImpl tc = new TrapCacheImpl();

        public DummyTrapSync() {
            }

        public DummyTrapSync(NotificationListener nh) {
            this.nh = nh;
            }

        public void processNotification(Notification notif) {
            // With the no-argument constructor the listener stays null, so notifications are
            // dropped.
            if (nh != null) {
                nh.handleNotification(notif, null);
                }
            }

        public void processNotifications(List notifs) {
            if (nh != null) {
                nh.handleNotifications(notifs, null);
                }
            }

        /**
         * Returns true without doing any work, so callers treat the resync as done.
         */
        public boolean softResync() {
            return true;
            }

        public boolean hardResync() {
            return true;
            }

        public TrapCacheImpl getCache() {
            return tc;
            }

        public void shutdown(boolean removeActiveAlarms) {
            }

        public void shutdown() {
            shutdown(true);
            }

        }

    /**
     * This variant gives a syncer with no listener.
     */
    public TrapSync getSyncer() {
        return new DummyTrapSync();
        }

    public void init(Properties props) {
        }

    public void startup() {
        }

    public void shutdown() {
        shutdown(true);
        }

    public void shutdown(boolean removeActiveAlarms) {
        }

    public boolean isReady() {
        return true;
        }

    /**
     * Only the listener is kept; rid, mapper, ip, the resource and the loader are ignored.
     */
    public TrapSync getSyncer(RID rid, TrapMapper mapper, String ip, SnmpResource snmpResource, NotificationListener nh, AlarmStatusLoader alarmLoader) {
        return new DummyTrapSync(nh);
        }

    }
