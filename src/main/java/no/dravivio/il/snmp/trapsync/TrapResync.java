package no.dravivio.il.snmp.trapsync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

import org.apache.log4j.Category;

/**
 * Keeps the alarms of one TrapSyncImpl in step with the element by the sequence numbers the
 * element gives its traps (the NE sequence number of each notification, and LastTrapNumber).
 * <p>
 * checkSeq passes on notifications in number order. One that comes after a gap is held back; the
 * resync thread (run) refetches the missing numbers through TrapRefetch and then releases the
 * held ones. The thread also polls the element's last trap number every pollInterval seconds and
 * refetches what is missing up to it. fullResync reads the current alarms from the
 * AlarmStatusLoader.
 */
public class TrapResync implements Runnable {

    static Category cat = Category.getInstance("snmp.trapsync.TrapResync");

    /** Number of alarms read from the alarm loader at a time. */
    private static final int BATCH_SIZE = 10;

    private TrapRefetch refetch;
    private TrapSyncImpl trapSync;
    private RID rid;
    private AlarmStatusLoader alarmLoader;
    private OID oid;
    private long pollMillis;

    /** The last NE sequence number passed on, or -1 while unknown. */
    private long lastSeq = -1;
    /** The highest NE sequence number the element is known to have given. */
    private long knownLast = -1;
    /** Notifications after a gap, by NE sequence number, held until the gap is filled. */
    private TreeMap held = new TreeMap();
    /** Set while fullResync runs; checkSeq then holds every numbered notification back. */
    private boolean resyncing = false;
    /** Counts the full resyncs, so a poll that overlaps one is ignored. */
    private long resyncCount = 0;

    /** Lock of the resync thread's wait, and of the two flags below. */
    private final Object wakeup = new Object();
    private boolean running = true;
    private boolean checkRequested = false;

    /**
     * @param tr reads the last trap number and refetches lost alarms
     * @param ts the syncer alarms are passed on through
     * @param rid the resource
     * @param alarmLoader reads the current alarms; null if the resource has none
     * @param oid the root the syncer serves, passed to the loader and the refetcher
     * @param pollInterval seconds between polls of the last trap number; 0 or less polls never
     */
    public TrapResync(TrapRefetch tr, TrapSyncImpl ts, RID rid, AlarmStatusLoader alarmLoader,
                      OID oid, int pollInterval) {
        this.refetch = tr;
        this.trapSync = ts;
        this.rid = rid;
        this.alarmLoader = alarmLoader;
        this.oid = oid;
        this.pollMillis = pollInterval > 0 ? pollInterval * 1000L : 0;
    }

    /**
     * The resync thread: on every poll interval, or when woken by checkSeq or checkForNew, reads
     * the last trap number and fills the gaps. Ends on shutdown or interrupt.
     */
    public void run() {
        while (true) {
            synchronized (wakeup) {
                if (running && !checkRequested) {
                    try {
                        // wait(0) waits until woken, so no polling happens without an interval.
                        wakeup.wait(pollMillis);
                    } catch (InterruptedException e) {
                        running = false;
                    }
                }
                if (!running) {
                    break;
                }
                checkRequested = false;
            }
            try {
                pollLast();
                fillGaps();
            } catch (RuntimeException e) {
                cat.error("Trap resync of " + rid + " failed", e);
            }
        }
        if (cat.isDebugEnabled()) {
            cat.debug("Trap resync of " + rid + " stopped");
        }
    }

    /**
     * Decides whether a notification is passed on now. Notifications without an NE sequence
     * number always are; numbered ones only in number order. A number already passed on is a
     * duplicate and dropped. One after a gap is held and passed on later through
     * processNotifications(list, true) once the gap is refetched. During a full resync every
     * numbered notification is refused: TrapSyncImpl replays them when the resync is done.
     *
     * @param notif the notification
     * @param outst true for held notifications being released: these are never held again
     * @return true to pass the notification on now
     */
    public boolean checkSeq(Notification notif, boolean outst) {
        long seq = notif.getNeSequenceNumber();
        if (seq < 0) {
            return true;
        }
        synchronized (this) {
            if (resyncing) {
                return false;
            }
            if (seq <= lastSeq) {
                if (cat.isDebugEnabled()) {
                    cat.debug(rid + ": dropped duplicate of trap number " + seq);
                }
                return false;
            }
            if (lastSeq < 0 || seq == lastSeq + 1 || outst) {
                lastSeq = seq;
                return true;
            }
            if (cat.isDebugEnabled()) {
                cat.debug(rid + ": trap number " + seq + " after " + lastSeq + ", held until the gap is refetched");
            }
            held.put(Long.valueOf(seq), notif);
        }
        checkForNew();
        return false;
    }

    /**
     * Asks the resync thread to read the last trap number and refetch what is missing now,
     * without waiting for the poll interval.
     */
    public void checkForNew() {
        synchronized (wakeup) {
            checkRequested = true;
            wakeup.notifyAll();
        }
    }

    /**
     * Reads the last trap number. The first number read becomes the starting point; a number
     * lower than before means the element restarted its numbering, and a soft resync is made.
     */
    private void pollLast() {
        long before;
        long count;
        synchronized (this) {
            if (resyncing) {
                return;
            }
            before = lastSeq;
            count = resyncCount;
        }
        long last = refetch.getLastSequenceNumber(oid);
        if (last < 0) {
            return;
        }
        boolean restarted = false;
        synchronized (this) {
            if (resyncing || count != resyncCount) {
                return;
            }
            if (lastSeq < 0) {
                lastSeq = last;
            } else if (last < before) {
                restarted = true;
            }
            if (last > knownLast) {
                knownLast = last;
            }
        }
        if (restarted) {
            cat.info(rid + ": last trap number went from " + before + " to " + last + ", resyncing");
            trapSync.softResync();
        }
    }

    /**
     * Refetches the missing numbers in order and releases held notifications that follow them.
     * Stops while the element cannot be reached. A number that cannot be refetched is skipped,
     * and a soft resync is made afterwards to cover it.
     */
    private void fillGaps() {
        boolean lost = false;
        while (isRunning()) {
            List release = null;
            long next;
            synchronized (this) {
                if (resyncing || lastSeq < 0) {
                    break;
                }
                next = lastSeq + 1;
                if (!held.isEmpty() && ((Long) held.firstKey()).longValue() <= next) {
                    release = new ArrayList();
                    while (!held.isEmpty() && ((Long) held.firstKey()).longValue() <= next) {
                        Long key = (Long) held.firstKey();
                        Object notif = held.remove(key);
                        if (key.longValue() == next) {
                            release.add(notif);
                            next++;
                        }
                    }
                } else if (held.isEmpty() && next > knownLast) {
                    break;
                }
            }
            if (release != null) {
                if (!release.isEmpty()) {
                    trapSync.processNotifications(release, true);
                }
                continue;
            }
            Notification n = refetch.refetchAlarm(next, oid);
            if (n == null && !refetch.isConnected()) {
                break;
            }
            // Under the syncer's lock, so a live trap cannot overtake the refetched one.
            synchronized (trapSync) {
                synchronized (this) {
                    if (resyncing || lastSeq != next - 1) {
                        // The trap came in meanwhile, or a resync took over.
                        continue;
                    }
                    lastSeq = next;
                }
                if (n != null) {
                    if (cat.isDebugEnabled()) {
                        cat.debug(rid + ": refetched trap number " + next);
                    }
                    trapSync.putRefetched(n);
                } else {
                    cat.warn(rid + ": could not refetch trap number " + next);
                    lost = true;
                }
            }
        }
        if (lost) {
            trapSync.softResync();
        }
    }

    private boolean isRunning() {
        synchronized (wakeup) {
            return running;
        }
    }

    /**
     * Reads the current alarms from the alarm loader and passes them on through the syncer,
     * paired with the cached alarms. Cached alarms the element no longer has are removed. The
     * last trap number, read first, becomes the new starting point, and held notifications up to
     * it are dropped, since the resync covers them. Without an alarm loader only the number is
     * read. If reading the alarms fails, nothing changes.
     */
    public void fullResync() {
        synchronized (this) {
            resyncing = true;
        }
        boolean release = false;
        try {
            long last = refetch.getLastSequenceNumber(oid);
            if (alarmLoader == null) {
                cat.warn(rid + ": no AlarmStatusLoader, only the last trap number is read");
            } else {
                List current = loadCurrentAlarms();
                if (current == null) {
                    return;
                }
                removeStale(current);
                for (Iterator i = current.iterator(); i.hasNext();) {
                    trapSync.putRefetched((Notification) i.next());
                }
            }
            synchronized (this) {
                lastSeq = last;
                knownLast = last;
                resyncCount++;
                if (last < 0) {
                    held.clear();
                } else {
                    held.headMap(Long.valueOf(last + 1)).clear();
                }
                release = !held.isEmpty();
            }
        } finally {
            synchronized (this) {
                resyncing = false;
            }
        }
        if (release) {
            checkForNew();
        }
    }

    /**
     * Returns the current alarms, or null if reading them failed.
     */
    private List loadCurrentAlarms() {
        List current = new ArrayList();
        try {
            AxxIterator alarms = alarmLoader.getCurrentAlarms(oid);
            while (alarms != null && alarms.hasNext()) {
                Object[] batch = alarms.next_n(BATCH_SIZE);
                if (batch == null) {
                    break;
                }
                for (int i = 0; i < batch.length; i++) {
                    if (batch[i] != null) {
                        current.add(batch[i]);
                    }
                }
            }
        } catch (RuntimeException e) {
            cat.error(rid + ": reading the current alarms failed, resync not made", e);
            return null;
        }
        return current;
    }

    /**
     * Sends removes for the cached alarms that are not among the current ones.
     */
    private void removeStale(List current) {
        TrapCacheImpl cache = trapSync.getCache();
        List stale = cache.getAlarms();
        for (Iterator i = stale.iterator(); i.hasNext();) {
            AlarmNotification cached = (AlarmNotification) i.next();
            for (Iterator c = current.iterator(); c.hasNext();) {
                Object o = c.next();
                if (o instanceof AlarmNotification && sameAlarm(cached, (AlarmNotification) o)) {
                    i.remove();
                    break;
                }
            }
        }
        for (Iterator i = stale.iterator(); i.hasNext();) {
            AlarmNotification an = (AlarmNotification) i.next();
            if (an.getAlarmId() != null) {
                cache.remove(an);
            }
            trapSync.sendNotification(setRemove(an), null);
        }
    }

    private static boolean sameAlarm(AlarmNotification a, AlarmNotification b) {
        return a.getAlarmId() != null && a.getAlarmId().equals(b.getAlarmId())
                && a.getMOID().equals(b.getMOID());
    }

    /**
     * Makes the remove of an alarm: a new alarm notification of type remove with the alarm's
     * object, id and texts, and the alarm's sequence number as its previous sequence.
     */
    public static AlarmNotification setRemove(AlarmNotification an) {
        long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        AlarmNotification remove = AlarmNotificationFactory.createNotification(an.getMOID(), seq,
                an.getSeverity(), an.getProbableCause(), an.isClearable());
        remove.setAlarmType(AlarmNotification.ALARM_TYPE_REMOVE);
        remove.setAlarmId(an.getAlarmId());
        remove.setProbCauseQual(an.getProbCauseQual());
        remove.setMeMoid(an.getMeMoid());
        remove.setPreviousSequence(Long.valueOf(an.getSequenceNumber()));
        long now = System.currentTimeMillis();
        remove.setEmsTimeStamp(now);
        remove.setNeTimeStamp(now);
        return remove;
    }

    /**
     * Stops the resync thread.
     *
     * @param removeActiveAlarms true to send removes for the cached alarms and empty the cache
     */
    public void shutdown(boolean removeActiveAlarms) {
        synchronized (wakeup) {
            running = false;
            wakeup.notifyAll();
        }
        if (removeActiveAlarms) {
            TrapCacheImpl cache = trapSync.getCache();
            List alarms = cache.getAlarms();
            cache.clear();
            for (Iterator i = alarms.iterator(); i.hasNext();) {
                trapSync.sendNotification(setRemove((AlarmNotification) i.next()), null);
            }
        }
    }
}
