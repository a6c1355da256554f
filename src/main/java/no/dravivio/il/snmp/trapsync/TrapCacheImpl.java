package no.dravivio.il.snmp.trapsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.TrendIndication;

import org.apache.log4j.Category;

/**
 * Cache of clearable alarms, keyed by MOID, each key holding a List of AlarmNotification. Cleared
 * alarms are never stored; they only remove the entry with the same alarm id. All methods
 * synchronize on this instance.
 */
public class TrapCacheImpl extends TrapCache {
    private Map hm;
    static Category cat = Category.getInstance("snmp.trapsync.TrapCacheImpl");

    /**
     * Constructor
     */
    public TrapCacheImpl() {
        hm = new HashMap();
    }

    /**
     * Put an AlarmNotification in the cache, replacing an earlier one with the
     * same alarm id. This method also adjusts the trendindication before
     * inserting.
     */
    public synchronized Long add(AlarmNotification notif) {
        MOID moid = notif.getMOID();
        List notifList = getAlarms(moid);

        if (cat.isDebugEnabled() && notif.getNeSequenceNumber() == -1) {
            cat.debug("adding notification with NeSequenceNumber -1 to cache");
        }

        // Non-clearable alarms return before any list is created, so they never add a key to the
        // map.
        if (!(notif.isClearable())) {
            cat.debug("Non-clearable alarm sent to cache");
            return null;
        }

        // The list is created before the severity is checked, so a cleared alarm for an unknown
        // MOID leaves an empty list under that key. getAlarms(moid) then returns an empty list
        // instead of null.
        if (notifList == null) {
            notifList = new ArrayList();
            hm.put(moid, notifList);
        }
        if (notifList.size() == 0) {
            // if this list is empty, the trend indication will always be
            // MORE_SEVERE
            notif.setTrendIndication(TrendIndication.MORE_SEVERE);
        }

        // Any non-matching entry sets the trend to MORE_SEVERE. A later match overwrites that with
        // the compared trend.
        for (int i = 0; i < notifList.size(); i++) {
            AlarmNotification oldNotif = (AlarmNotification) notifList.get(i);

            // Matching is by alarm id within this MOID's list only. An entry with a null alarm id
            // never matches.
            if (oldNotif.getAlarmId() != null && oldNotif.getAlarmId().equals(notif.getAlarmId())) {

                TrendIndication trend = TrendIndication.compareSeverity(notif.getSeverity(), oldNotif
                        .getSeverity());
                notif.setTrendIndication(trend);

                // saving old seq.nr. for later return
                Long old = new Long(oldNotif.getSequenceNumber());

                // remove old notif regardsless of type
                notifList.remove(i);

                // add new one unless cleared
                if (!(notif.getSeverity().equals(Severity.SEVERITY_CLEARED))) {
                    notifList.add(notif);
                }

                // Only the first match is replaced. The caller gets the replaced alarm's sequence
                // number; null means nothing was replaced.
                return old;
            } else {
                notif.setTrendIndication(TrendIndication.MORE_SEVERE);
            }
        }
        // A cleared alarm with no earlier match is not stored.
        if (!(notif.getSeverity().equals(Severity.SEVERITY_CLEARED))) {
            notifList.add(notif);
        }
        return null;
    }

    /**
     * Get a Map with MOID as key and List of alarms as values. Removes the
     * returned Map from the cache.
     */
    public synchronized Map destructiveGet() {
        // The caller receives the live map and owns it from here on. Later adds go to the fresh
        // map.
        Map retval = hm;
        hm = new HashMap();
        return retval;
    }

    /**
     * Get a List of alarms for a specific moid. Removes the entry from the
     * cache
     */
    public synchronized List destructiveGet(MOID moid) {
        // Returns null when the MOID has no entry.
        List retval = (List) hm.get(moid);
        hm.remove(moid);
        return retval;
    }

    /**
     * Get list of alarms. Copy the lists.
     */
    public synchronized Map get() {
        // The lists are copied, but the notification objects in them are shared with the cache.
        Map retval = new HashMap();

        Iterator iter = hm.keySet().iterator();

        while (iter.hasNext()) {
            List l = new ArrayList();
            MOID moid = (MOID) iter.next();
            l.addAll((List) hm.get(moid));
            retval.put(moid, l);
        }

        return retval;
    }

    /**
     * Get a list of all alarms in one list. If the cache is empty, return an
     * empty list.
     */
    public synchronized List getAlarms() {
        List l = new ArrayList();
        Iterator iter = hm.values().iterator();

        while (iter.hasNext()) {
            Object o = iter.next();
            if (o instanceof List) {
                List m = (List) o;

                l.addAll(m);
            } else {
                if (cat.isDebugEnabled()) {
                    cat.debug("map entry expected to be List, was: " + o.getClass());
                }
            }
        }
        return l;
    }

    /**
     * Remove alarms with the same alarm id and MOID as notif from cache
     */
    public synchronized void remove(AlarmNotification notif) {
        // Every MOID's list is scanned. notif must have a non-null alarm id. Lists emptied here
        // stay in the map as empty entries.
        Iterator iter = hm.values().iterator();

        while (iter.hasNext()) {
            Object o = iter.next();
            if (o instanceof List) {
                List m = (List) o;

                Iterator i = m.iterator();
                while (i.hasNext()) {
                    AlarmNotification an = (AlarmNotification) i.next();
                    if (notif.getAlarmId().equals(an.getAlarmId()) && notif.getMOID().equals(an.getMOID())) {
                        i.remove();
                    }
                }
            } else {
                if (cat.isDebugEnabled()) {
                    cat.debug("map entry expected to be List, was: " + o.getClass());
                }
            }
        }

    }

    /**
     * remove everything in cache correspondingn to a moid
     */
    public synchronized void remove(MOID moid) {
        hm.remove(moid);
    }

    /**
     * Get a list of notifications from a specific MOID.
     *
     * @param moid
     * @return null if moid not in map, else list
     */
    public synchronized List getAlarms(MOID moid) {
        // Returns the list of the first key equal to moid, or null if there is none.
        List l = null;
        Iterator iter = hm.keySet().iterator();

        while (iter.hasNext()) {
            MOID m = (MOID) iter.next();
            if (m.equals(moid)) {
                l = (List) hm.get(m);
                break;
            }
        }
        return l;
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("<TrapCache:");
        Iterator i = hm.keySet().iterator();
        while (i.hasNext()) {
            MOID moid = (MOID) i.next();
            List l = (List) hm.get(moid);

            ListIterator li = l.listIterator();
            sb.append(moid.toString()).append(":");
            sb.append("{");
            while (li.hasNext()) {
                Notification n = (Notification) li.next();
                sb.append("[");
                sb.append(n.getSequenceNumber()).append(":");
                sb.append(n.getType());
                if (n instanceof AlarmNotification) {
                    AlarmNotification an = (AlarmNotification) n;
                    sb.append(",").append(an.getAlarmId());
                    sb.append(",").append(an.getAlarmType());
                    sb.append(",").append(an.getSeverity());
                    sb.append(",").append(an.getProbCauseQual());
                    sb.append(",").append(an.getProbableCause());
                }
                sb.append("]");
            }
            sb.append("}");
            if (i.hasNext()) {
                sb.append(",");
            }
        }
        sb.append(">");
        return sb.toString();
    }

    /**
     * clear alarmcache
     */
    public synchronized void clear() {
        // Replacing the map leaves maps already returned by destructiveGet() untouched.
        hm = new HashMap();
    }

    /**
     * @return last seq.nr. in all alarms
     */
    public synchronized long getLastSeqNr() {
        // Uses the NE sequence number, not getSequenceNumber(). The result is -1 when the cache is
        // empty or every entry has -1.
        long last = -1;

        Iterator iter = hm.values().iterator();
        while (iter.hasNext()) {
            List nots = (List) iter.next();
            Iterator niter = nots.iterator();
            while (niter.hasNext()) {
                long s = ((Notification) niter.next()).getNeSequenceNumber();
                if (s > last) {
                    last = s;
                }
            }
        }
        return last;
    }

}
