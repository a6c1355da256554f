package no.dravivio.il.snmp.trapsync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AbstractAxxIterator;

import org.apache.log4j.Category;

/**
 * Iterates over a private copy of the notifications. Later changes to the source lists or map are
 * not seen.
 */
class TrapCacheIterator extends AbstractAxxIterator {
    List notifs;
    private Iterator notifIter;

    private Category cat = Category.getInstance("snmp.trapsync.TrapCacheIterator");

    /**
     * Constructor with a Map to iterate over
     *
     * @param hm
     */
    public TrapCacheIterator(Map hm) {
        if (cat.isDebugEnabled()) {
            cat.debug("TrapCacheIterator(Map)");
        }

        notifs = new ArrayList();

        Iterator i = hm.values().iterator();
        while (i.hasNext()) {
            List l = (List) i.next();
            notifs.addAll(l);
        }

        notifIter = notifs.iterator();
    }

    /**
     * Constructor taking a List to iterate over
     *
     * @param l list to iterate over
     */
    public TrapCacheIterator(List l) {
        if (cat.isDebugEnabled()) {
            cat.debug("TrapCacheIterator(List)");
        }

        notifs = new ArrayList();

        notifs.addAll(l);

        notifIter = notifs.iterator();
    }

    /**
     * Get next N notifications
     *
     * @param n maximum number of notifications to return
     * @return array of notifications.. Note that this array may be shorter then
     *         n if the content of this iterator is not that large. Trim as
     *         necessary in the receiving code
     */
    public Object[] next_n(int n) {
        List retval = new ArrayList(n);

        // Stops at n items or at the end, so the array can be shorter than n. It is empty when n
        // <= 0.
        for (int num = 0; num < n && notifIter.hasNext(); num++) {
            retval.add(notifIter.next());
        }
        // Auto-closes once exhausted. After that only hasNext() may be called, because next_n and
        // size dereference the cleared fields.
        if (!notifIter.hasNext()) {
            close();
        }
        return retval.toArray();
    }

    /**
     * Returns true if there are a next element to return
     */
    public boolean hasNext() {
        // A null iterator means close() has run.
        if (notifIter == null) {
            return false;
        } else {
            return notifIter.hasNext();
        }
    }

    /**
     * reports total number of Notifications held by this iterator.
     *
     * @return number of Notifications
     */
    public int size() {
        return notifs.size();
    }

    /**
     * close the iterator and free data memory
     */
    public void close() {
        notifs = null;
        notifIter = null;
    }

}
