/*
 * Keeps the alarm state of one SNMP-managed resource, identified by its RID, in step with incoming
 * notifications and forwards the results to a single listener. Batches enter through
 * processNotifications. There, alarms, events and protection switches are sequence-checked by a
 * TrapResync, clearable alarms are cached in a TrapCacheImpl and linked to a previous sequence,
 * and network-element management notifications either start a hard resync or produce synthetic
 * connection alarms. Soft and hard resyncs set a progress flag; while it is set, incoming batches
 * are parked in the outstanding list and replayed when the resync ends. Object-deletion
 * notifications cause the cached alarms of the deleted object to be sent as removes, and shutdown
 * undoes the registrations made by the full constructor.
 */
package no.dravivio.il.snmp.trapsync;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;

import org.apache.log4j.Category;

public class TrapSyncImpl implements TrapSync, NotificationListener {

    /**
     * Filled lazily by getNotificationHandler; the full constructor uses it to register for object
     * deletions, and shutdown uses it to deregister.
     */
    private NotificationHandler notificationHandler;
    static Category cat = Category.getInstance("snmp.trapsync.TrapSyncImpl");
    private Thread resyncThread;
    private ManagedResource snmpResource;
    private AlarmStatusLoader alarmLoader;
    private TrapMapper mapper;
    private RID rid;
    /**
     * Per-resource alarm cache, also used as the lock around every add-and-pair step; the full
     * constructor registers it in TrapCacheCollection under rid.
     */
    private TrapCacheImpl cache;
    /**
     * Stays unset in the full constructor if startResync returns early, for example when no Alarms
     * MBean is found.
     */
    private TrapResync resync;
    private String ip;
    /**
     * Sole downstream receiver: sendNotification and sendNotifications both hand everything on to
     * it.
     */
    private NotificationListener nh;
    private OID oid = null;
    /**
     * Guards only the check-and-set of the progress flags in softResync and hardResync, so two
     * resyncs cannot both start.
     */
    private Object syncObject = new Object();
    private boolean softResyncInProgress = false;
    private boolean hardResyncInProgress = false;
    private int pollInterval = 0;

    public TrapSyncImpl() {
    }

    /**
     * Lighter setup: the cache is not registered in TrapCacheCollection, no deletion listener is
     * added, and TrapResync gets no alarm loader or OID. The thread runs in the caller's thread
     * group, and mapper, ip and snmpResource stay null.
     */
    public TrapSyncImpl(RID rid, TrapRefetch tr, NotificationListener nh,
                        int pollInterval) {
        this.rid = rid;
        this.nh = nh;
        this.pollInterval = pollInterval;
        cache = new TrapCacheImpl();
        resync = new TrapResync(tr, this, rid, null, null, pollInterval);
        Thread thread = new Thread(resync, "SNMP Trap Resync " + rid.getId());
        thread.start();

    }

    /**
     * Constructor with all params.
     * <p/>
     * Registers the trap cache for the rid, starts the resync thread and
     * registers this object as listener for notifications of type 1.
     *
     * @param rid
     * @param mapper
     * @param ip
     * @param snmpResource
     * @param nh receives the notifications sent from this object
     */

    public TrapSyncImpl(RID rid, TrapMapper mapper, String ip,
                        ManagedResource snmpResource, NotificationListener nh,
                        AlarmStatusLoader alarmLoader, OID oid,
                        int pollInterval) {

        this.rid = rid;
        this.nh = nh;
        this.mapper = mapper;
        this.alarmLoader = alarmLoader;
        this.snmpResource = snmpResource;
        this.ip = ip;
        this.oid = oid;
        this.pollInterval = pollInterval;

        cache = new TrapCacheImpl();

        TrapCacheCollection tcc = getTCCollection();

        // Without a collection, the cache is still used locally but cannot be found through
        // TrapCacheCollection.
        if (tcc != null) {
            this.getTCCollection().addTrapCache(rid, cache);
        } else {
            cat.error("Unable to getTCCollection()");
        }

        /**
         * start async resync object.
         */

        startResync();

        // Only object deletions reach handleNotification through this registration.
        NotificationFilter nf = new NotificationFilter() {
            public boolean match(Notification notification) {
                if (notification.getTypeId() == Notification.NT_OBJECT_DELETION) {
                    return true;
                } else
                    return false;
            }
        };

        // The field is still null at this point, so this performs the ServiceLocator lookup.
        notificationHandler = getNotificationHandler();
        notificationHandler.addNotificationListener(this, nf, null);
    }

    /**
     * Looks the handler up once and keeps it; if the lookup yields null, the next call tries
     * again.
     */
    protected NotificationHandler getNotificationHandler() {
        if (notificationHandler == null) {
            ServiceLocator locator = ServiceLocator.getInstance();
            notificationHandler = (NotificationHandler) locator.lookup(
                    "NotificationHandler", false);
        }
        return notificationHandler;
    }

    public void processNotifications(List notifs) {
        processNotifications(notifs, false);
    }

    /**
     * Synchronized on this, so a resync replay, which also holds this, never interleaves with a
     * live batch; outst is passed through to TrapResync.checkSeq for every sequence check.
     */
    public synchronized void processNotifications(List notifs, boolean outst) {
        /**
         * if a resync is ongoing, save the notifs in the outstanding list so
         * they can be processed when the resync is done. The
         * outstanding list is never added to itself.
         */
        synchronized (outstanding) {
            // During a resync the batch is only kept in outstanding and processed when the
            // resync ends and replays it, so nothing is sent twice.
            if (softResyncInProgress || hardResyncInProgress) {
                // The replay in softResync and hardResync passes outstanding itself while the flag
                // is still set; this identity check lets that call through to normal processing
                // instead of appending the list to itself.
                if (outstanding != notifs) {
                    outstanding.addAll(notifs);
                    return;
                } else if (cat.isDebugEnabled())
                    cat.debug("Tried to addAll from itself at TrapSyncImpl.processNotifications!");
            }
        }
        /*
        * Alarms are checked for their sequence number by the resync object.
        * Clearable alarms are added to the cache and paired with the previous
        * alarm of the same kind.
        */

        List outbox = new ArrayList();

        // Checked only after the parking step, so during a resync an empty batch is appended and
        // nothing further happens.
        if (notifs == null || notifs.size() == 0) return;

        Iterator i = notifs.iterator();

        while (i.hasNext()) {
            Notification notif = (Notification) i.next();

            // One foreign notification makes the method return at once, so nothing from this batch
            // is sent, including items already in the outbox.
            if (!notif.getMeMoid().getResourceId().equals(rid)) {
                cat.error("processNotification: TrapSync for " + rid + " got notification intended for another Resource: "
                        + notif.getMeMoid().getResourceId());
                return;
            }

            if (notif.getTypeId() == Notification.NT_ALARM) {

                // A false result drops the alarm silently; it is neither cached nor sent.
                if (resync.checkSeq(notif, outst)) {
                    AlarmNotification an = (AlarmNotification) notif;

                    if (an.isClearable()) {
                        synchronized (cache) {

                            // If add returns 17, the new alarm records 17 as its previous
                            // sequence; a null return leaves it unpaired.
                            Long old = cache.add(an);

                            if (cat.isDebugEnabled())
                                cat.debug("cache.add returned: " + old);

                            if (old != null)
                                an.setPreviousSequence(old);

                            outbox.add(an);
                        }
                    } else {
                        outbox.add(an);
                    }
                }

            }
            /*
            * events and protection switches are only checked for their sequence
            * number
            */

            else if (notif.getTypeId() == Notification.NT_EVENT
                    || notif.getTypeId() == Notification.NT_PROTECTION_SWITCH) {
                if (resync.checkSeq(notif, outst)) {
                    outbox.add(notif);
                }
            } else if (notif.getTypeId() == Notification.NT_NE_MGT) {

                if(cat.isDebugEnabled())
                    cat.debug("NT_NE_MGT:\n" + notif);

                NeMgtNotification mgtNotif = (NeMgtNotification) notif;

                if (mgtNotif.getMgtNotifType() == NeMgtNotification.NE_RESTARTED) {
                    RID rid = mgtNotif.getMeMoid().getResourceId();

                    if (this.rid.equals(rid)) {
                        if (cat.isDebugEnabled())
                            cat.debug("NE_RESTARTED");
                        // Runs while this method holds the monitor on this, which hardResync
                        // re-enters. If a resync is already flagged, for example during a replay,
                        // it returns false and the restart is not acted on.
                        hardResync();

                    }
                } else if (mgtNotif.getMgtNotifType() == NeMgtNotification.CONNECTION_REGAINED) {
                    RID rid = mgtNotif.getMeMoid().getResourceId();

                    if (this.rid.equals(rid)) {

                        if (cat.isDebugEnabled())
                            cat.debug("connection regained");

                        // The sequence number comes from the process-wide generator, not from the
                        // device, because this alarm is synthesized here.
                        SequenceNumberGenerator seqNrGenerator = SequenceNumberGenerator
                                .getInstance();
                        long seq = seqNrGenerator.getSequnceNumber();

                        // Built as a cleared, clearable alarm with the same alarm id as the
                        // connection-lost alarm below.
                        AlarmNotification an = AlarmNotificationFactory
                                .createNotification(notif.getMeMoid(), seq,
                                        Severity.SEVERITY_CLEARED, "unknown", true);

                        an.setMeMoid(notif.getMeMoid());
                        an.setAlarmId("1.5.1");
                        an.setProbCauseQual("connection regained");
                        an.setNeTimeStamp(new Date().getTime());

                        synchronized (cache) {

                            Long old = cache.add(an);

                            if (old != null)
                                an.setPreviousSequence(old);
                        }
                        // Sent immediately rather than through the outbox, so it reaches the
                        // listener before the batch's other accepted notifications.
                        sendNotification(an, null);

                        // Lets the resync object check for alarms that appeared while the
                        // connection was down.
                        resync.checkForNew();

                    }
                } else if (mgtNotif.getMgtNotifType() == NeMgtNotification.CONNECTION_LOST) {
                    RID rid = mgtNotif.getMeMoid().getResourceId();

                    if (this.rid.equals(rid)) {
                        if (cat.isDebugEnabled())
                            cat.debug("connection lost");

                        SequenceNumberGenerator seqNrGenerator = SequenceNumberGenerator
                                .getInstance();
                        long seq = seqNrGenerator.getSequnceNumber();

                        AlarmNotification an = AlarmNotificationFactory
                                .createNotification(notif.getMeMoid(), seq,
                                        Severity.SEVERITY_CRITICAL, "unknown", true);

                        an.setMeMoid(notif.getMeMoid());
                        an.setAlarmId("1.5.1");
                        an.setNeTimeStamp(new Date().getTime());
                        an.setProbCauseQual("connection lost");
                        synchronized (cache) {
                            // Unlike the regained case, the return value is ignored, so this alarm
                            // never carries a previous sequence.
                            cache.add(an);

                        }

                        sendNotification(an, null);
                    }
                } else if (cat.isDebugEnabled())
                    cat.debug("unknown NeMgtNotification");
            }

            else {
                // Any other type is forwarded unchanged, with no sequence check and no caching.
                outbox.add(notif);
            }

        }

        // A single notification goes through handleNotification and larger batches through
        // handleNotifications on the listener.
        if (outbox.size() == 0) {
            if (cat.isDebugEnabled())
                cat.debug("silently dropped notifications: " + notifs);
            return;
        } else if (outbox.size() == 1) {
            sendNotification((Notification) outbox.get(0), null);
        } else {
            sendNotifications(outbox, null);
        }

        return;
    }

    /**
     * Finds the resource's Alarms MBean, asks it for its Refetch object, and starts a TrapResync
     * thread on it. Any early return leaves no resync thread running.
     */
    private void startResync() {
        ServiceLocator loc = ServiceLocator.getInstance();
        ManagementServer server = (ManagementServer) loc.lookup(
                "ManagementServer", false);

        MOID moid = new MOID("no.dravivio.im.Alarms", null, rid);
        // Queries by class name and rid, with no instance part.
        MOIDList moidList = server.queryMBeans(moid);

        if (moidList == null) {
            cat.fatal("Alarms not installed. Query returned 'null'.");
            return;
        }

        if (moidList.size() == 0) {
            cat.fatal("Alarms not installed. Query returned empty MOIDList.");
            return;
        } else if (moidList.size() > 1) {
            // Only the first MOID is used.
            cat.warn("Multiple Alarms mbeans for rid " + rid);
        }

        try {
            TrapRefetch tr = (TrapRefetch) server.getAttribute(moidList
                    .getMOID(0), "Refetch");

            if (tr == null) {
                cat.error("Unable to get Refetch object");
                return;
            }

            // The refetcher is configured before TrapResync is built around it.
            tr.setParams(mapper, rid, ip, snmpResource);

            resync = new TrapResync(tr, this, rid, alarmLoader, oid, pollInterval);

            /**
             * If the snmpResource is an AbstractManagedResource, its
             * ThreadGroup is used as the parent ThreadGroup of the TrapResync
             * thread. Otherwise the ThreadGroup of the current thread is used.
             */

            ThreadGroup tGroup;

            if (snmpResource instanceof AbstractManagedResource) {
                tGroup = ((AbstractManagedResource) snmpResource)
                        .getThreadGroup();
            } else {
                tGroup = Thread.currentThread().getThreadGroup();
            }

            /**
             * start async resync object.
             */

            if (oid == null)
                resyncThread = new Thread(tGroup, resync, "SNMP Trap Resync "
                        + rid.getId());
            else
                resyncThread = new Thread(tGroup, resync, "SNMP Trap Resync "
                        + rid.getId() + " oid " + oid);
            // The thread name includes the rid id and, when an OID was given, the OID as well.
            resyncThread.start();

        } catch (MBeanException e) {
            cat.error("constructor: got exception:", e);
        }
    }

    private TrapCacheCollection getTCCollection() {
        return TrapCacheCollection.getInstance();
    }

    public void processNotification(Notification notif) {
        List l = new ArrayList();
        l.add(notif);
        processNotifications(l);
    }

    /**
     * Reads the field under the cache's own lock. The field is assigned only in the constructors,
     * so the same instance is always returned.
     */
    public TrapCacheImpl getCache() {
        TrapCacheImpl cache;

        synchronized (this.cache) {
            cache = this.cache;
        }

        return cache;
    }

    /**
     * Sends a refetched notification. A clearable alarm is first added to the
     * cache and paired with the previous alarm of the same kind.
     * 
     * @param notif
     *            refetched notification
     */
    public void putRefetched(Notification notif) {

        // Refetched notifications bypass checkSeq and the outstanding list, so they go out even
        // while a resync is running.
        if (notif instanceof AlarmNotification) {

            AlarmNotification an = (AlarmNotification) notif;

            if (an.isClearable()) {

                synchronized (cache) {
                    Long old = cache.add(an);

                    if (cat.isDebugEnabled())
                        cat.debug("pairing refetched with: " + old);

                    if (old != null)
                        an.setPreviousSequence(old);

                    // Sent while the cache lock is still held, so the pairing and the delivery
                    // happen as one step.
                    sendNotification(an, null);
                }

            } else {
                sendNotification(notif, null);
            }

        } else {
            sendNotification(notif, null);
        }

    }

    /**
     * This is the centralized notification send-method. The notification is
     * passed on to the listener given at construction.
     * 
     * @param notif
     * @param handback
     */
    public void sendNotification(Notification notif, Object handback) {
        if (cat.isDebugEnabled())
            cat.debug("send: " + notif);
        nh.handleNotification(notif, handback);
    }

    /**
     * Sends a list of notifications to the listener given at construction.
     * 
     * @param notifs
     * @param handback
     */
    public void sendNotifications(List notifs, Object handback) {
        if (cat.isDebugEnabled())
            cat.debug("send: " + notifs);
        nh.handleNotifications(notifs, handback);
    }

    /**
     * Returns false without doing anything if any resync is already flagged; otherwise it runs the
     * full resync and then replays the batches parked meanwhile.
     */
    public boolean softResync() {

        try {

            if (cat.isDebugEnabled())
                cat.debug("softResync()");

            synchronized (syncObject) {
                if (softResyncInProgress || hardResyncInProgress)
                    return false;

                softResyncInProgress = true;

            }

            softResyncImpl();

            // Holds this while replaying, so no live batch can run between the replay and the
            // reset. The flag is still set during the replay, which relies on the identity check
            // in processNotifications.
            synchronized (this) { // process the notifications received
                // during the resync.

                processNotifications(outstanding);
                softResyncInProgress = false;
                outstanding.clear();

            }
        } catch (NullPointerException e) {
            cat.error("Failed softResync", e);
            synchronized (this) {
                softResyncInProgress = false;
                outstanding.clear();
            }
            return false;
        }

        return true;
    }

    /**
     * Runs the same way as softResync but clears the cache first. It also uses
     * softResyncInProgress as its progress flag, so soft and hard resyncs exclude each other.
     */
    public boolean hardResync() {

        try {

            if (cat.isDebugEnabled())
                cat.debug("hardResync()");

            synchronized (syncObject) {
                if (softResyncInProgress || hardResyncInProgress)
                    return false;
                else
                    softResyncInProgress = true;
            }

            hardResyncImpl();

            synchronized (this) {

                processNotifications(outstanding);
                outstanding.clear();
                softResyncInProgress = false;
            }
        } catch (NullPointerException e) {
            cat.error("Failed during resync", e);
            synchronized (this) {
                outstanding.clear();
                softResyncInProgress = false;
            }
            return false;
        }

        return true;
    }

    /**
     * Catches the NullPointerException thrown when no TrapResync was created, so softResync then
     * still replays and returns true.
     */
    public void softResyncImpl() {
        try {
            resync.fullResync();
        } catch (NullPointerException e) {
            cat.error("Skipping resync.fullResync(), no resync object!", e);
        }
    }

    /**
     * Although declared here, it is initialized before any constructor body runs, so it exists
     * when the constructors start threads. processNotifications also uses it as a lock.
     */
    private List outstanding = new ArrayList();

    /**
     * Withdraws every cached alarm, then rebuilds the state from the device.
     */
    public void hardResyncImpl() {

        // hardResync sets the flag before calling this, so notifications parked from that point on
        // are still kept and replayed later.
        if (outstanding.size() != 0) {
            cat.warn("Alarms in outstanding at start of hardResyncImpl");
        }

        List removes = cache.getAlarms();
        Iterator iter = removes.iterator();

        while (iter.hasNext()) {
            AlarmNotification notif = (AlarmNotification) iter.next();
            // Each cached alarm is sent as a remove before the cache is cleared, so the listener
            // drops it before fullResync reports the current alarms again.
            notif = TrapResync.setRemove(notif);
            sendNotification(notif, null);
        }

        cache.clear();

        resync.fullResync();
    }

    /**
     * removeActiveAlarms is passed straight to TrapResync; the cache is only unregistered from the
     * collection, not cleared here.
     */
    public void shutdown(boolean removeActiveAlarms) {

        if (cat.isDebugEnabled())
            cat.debug("shutdown " + rid);

        getNotificationHandler().removeNotificationListener(this);

        getTCCollection().remove(rid);

        if (resync != null)
            resync.shutdown(removeActiveAlarms);
    }

    /**
     * Sends removes for the cached alarms of the notification's source object.
     */
    public void handleNotification(Notification notif, Object handback) {

        // The type is checked again because handleNotifications can pass in lists that bypass the
        // registered filter.
        if (notif.getTypeId() == Notification.NT_OBJECT_DELETION) {

            ODNotification odNotification = (ODNotification) notif;
            // The source of a deletion is expected to be a MOID; deletions on other resources are
            // ignored.
            MOID moid = (MOID) odNotification.getSource();

            if (!moid.getResourceId().equals(rid))
                return;

            // A null result means there is nothing to withdraw for that object.
            List alarms = cache.destructiveGet(moid);

            if (alarms != null) {

                Iterator iter = alarms.iterator();

                while (iter.hasNext()) {
                    AlarmNotification an = (AlarmNotification) iter.next();
                    an = TrapResync.setRemove(an);
                    sendNotification(an, null);

                }
            }
        }
    }

    /**
     * Each element goes through handleNotification, so elements that are not deletions are skipped
     * there.
     */
    public void handleNotifications(List notif, Object handback) {
        {
            Iterator i = notif.iterator();

            while (i.hasNext()) {
                Notification n = (Notification) i.next();
                handleNotification(n, handback);
            }
        }
    }

    /**
     * Null when the lighter constructor was used.
     */
    protected ManagedResource getManagedResource() {
        return snmpResource;
    }
}
