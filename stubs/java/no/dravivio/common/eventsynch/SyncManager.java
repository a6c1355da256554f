/** Stand-in for the host platform's event synchroniser: ordered delivery, lost events refetched. */
package no.dravivio.common.eventsynch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Delivers a source's events to a listener in sequence order, without duplicates. Events come in
 * through handleEvents; a gap in the sequence numbers is filled by fetching the missing events
 * from the source, and after a lost connection comes back, the events from the last seen one up
 * to the source's last are fetched. Events that cannot be fetched are reported through
 * lostEvents. All work runs on the manager's own thread, in the order it was asked for.
 */
public class SyncManager implements Runnable {

    private static final Category cat = Category.getInstance("common.eventsynch.SyncManager");

    private final SyncSource source;
    private final SyncListener listener;
    private final Thread worker;
    private final LinkedList<Runnable> work = new LinkedList<Runnable>();
    private volatile boolean running = true;

    /** Last sequence number delivered; -1 before the first. */
    private long lastSeq = -1;
    private boolean connectionLost = false;

    /** Creates a manager whose thread is named name. */
    public SyncManager(SyncSource source, SyncListener listener, String name) {
        this(source, listener, name, null);
    }

    /** Creates a manager whose thread is named name and belongs to group. */
    public SyncManager(SyncSource source, SyncListener listener, String name, ThreadGroup group) {
        this.source = source;
        this.listener = listener;
        worker = group != null ? new Thread(group, this, name) : new Thread(this, name);
        worker.setDaemon(true);
        worker.start();
    }

    /** Queues events (Syncables) for delivery; trs is passed on to the listener. */
    public void handleEvents(final List events, final String trs) {
        final List copy = new ArrayList(events);
        enqueue(new Runnable() {
            public void run() {
                deliver(copy, trs);
            }
        });
    }

    /**
     * Tells whether the connection to the source is lost. When it comes back, the events missed
     * meanwhile are fetched, unless reset is true: then the manager forgets what it has seen and
     * goes on from the source's current last event.
     */
    public void setConnectionLost(final boolean lost, final boolean reset) {
        enqueue(new Runnable() {
            public void run() {
                boolean back = connectionLost && !lost;
                connectionLost = lost;
                if (reset) {
                    lastSeq = -1;
                }
                if (back) {
                    catchUp();
                }
            }
        });
    }

    /** Stops the manager's thread; queued work is dropped. */
    public void shutdown() {
        running = false;
        synchronized (work) {
            work.clear();
            work.notifyAll();
        }
    }

    /** The manager's thread: runs queued work until shutdown. */
    public void run() {
        while (running) {
            Runnable next;
            synchronized (work) {
                while (running && work.isEmpty()) {
                    try {
                        work.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                next = work.removeFirst();
            }
            try {
                next.run();
            } catch (Throwable t) {
                cat.error("Sync work failed", t);
            }
        }
    }

    private void enqueue(Runnable r) {
        synchronized (work) {
            if (running) {
                work.addLast(r);
                work.notifyAll();
            }
        }
    }

    /** Sorts events, drops those already delivered, fills gaps and delivers. */
    private void deliver(List events, String trs) {
        Collections.sort(events, new Comparator() {
            public int compare(Object a, Object b) {
                return Long.compare(((Syncable) a).getSequenceNumber(),
                                    ((Syncable) b).getSequenceNumber());
            }
        });
        List out = new ArrayList();
        for (Object o : events) {
            long seq = ((Syncable) o).getSequenceNumber();
            if (lastSeq >= 0 && seq <= lastSeq) {
                continue;
            }
            if (lastSeq >= 0 && seq > lastSeq + 1) {
                fetch(lastSeq + 1, seq - 1, out, trs);
            }
            out.add(o);
            lastSeq = seq;
        }
        if (!out.isEmpty()) {
            listener.handleEvents(out, trs);
        }
    }

    /** Fetches and delivers the events after the last seen one up to the source's last. */
    private void catchUp() {
        long last;
        try {
            last = source.getLast();
        } catch (SyncException e) {
            cat.warn("Cannot read the last sequence number", e);
            listener.lostEvents(null);
            return;
        }
        if (lastSeq < 0 || last < lastSeq) {
            // Nothing seen yet, or the source has started its numbering again.
            lastSeq = last;
            return;
        }
        List out = new ArrayList();
        fetch(lastSeq + 1, last, out, null);
        lastSeq = Math.max(lastSeq, last);
        if (!out.isEmpty()) {
            listener.handleEvents(out, null);
        }
    }

    /** Adds the events from..to (both included) to out; tells the listener of any not found. */
    private void fetch(long from, long to, List out, String trs) {
        boolean lost = false;
        for (long s = from; s <= to; s++) {
            try {
                Syncable event = source.get(s);
                if (event != null) {
                    out.add(event);
                } else {
                    lost = true;
                }
            } catch (SyncException e) {
                cat.debug("Cannot fetch event " + s, e);
                lost = true;
            }
        }
        if (lost) {
            listener.lostEvents(trs);
        }
    }
}
