package no.dravivio.il.snmp.trapsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.RID;

/**
 * The one collection of the trap caches of all resources, keyed by RID.
 */
public class TrapCacheCollection {

    private static final TrapCacheCollection instance = new TrapCacheCollection();

    private final Map caches = new HashMap();

    private TrapCacheCollection() {
    }

    /** Returns the shared collection. */
    public static TrapCacheCollection getInstance() {
        return instance;
    }

    /** Adds the cache of a resource, replacing any earlier one. */
    public synchronized void addTrapCache(RID rid, TrapCache cache) {
        caches.put(rid, cache);
    }

    /** Drops the cache of a resource. */
    public synchronized void remove(RID rid) {
        caches.remove(rid);
    }

    /**
     * Returns an iterator over a copy of the cached alarms of a resource; empty if the resource
     * has no cache.
     */
    public AxxIterator getIterator(RID rid) {
        TrapCache cache;
        synchronized (this) {
            cache = (TrapCache) caches.get(rid);
        }
        return new TrapCacheIterator(cache == null ? new ArrayList() : cache.getAlarms());
    }
}
