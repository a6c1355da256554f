/** Stand-in for the host platform's cache entry: an id with attribute values and a time to live. */
package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Cached attribute values of one object. The entry expires TimeToLive seconds (a value under
 * the key "TimeToLive"; 60 if missing) after it was made or last given new values, or when it
 * is set invalid.
 */
public class AxxCacheEntry {

    /** Key of the time to live (seconds) among the values. */
    public static final String TIME_TO_LIVE = "TimeToLive";

    private static final long DEFAULT_TTL_SECONDS = 60;

    private final String id;
    private final Map<String, Object> values;
    private long refreshed;
    private long lastAccess;
    private boolean valid = true;

    /** Creates an entry holding values (the map itself, not a copy). */
    public AxxCacheEntry(String id, Map<String, Object> values) {
        this.id = id;
        this.values = values != null ? values : new HashMap<String, Object>();
        this.refreshed = System.currentTimeMillis();
        this.lastAccess = refreshed;
    }

    /** Returns the entry's id. */
    public String getId() {
        return id;
    }

    /** Returns the values (the live map). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Adds or replaces values and starts the time to live again. */
    public synchronized void addValues(Map<String, ?> newValues) {
        values.putAll(newValues);
        refreshed = System.currentTimeMillis();
    }

    /** Records an access. */
    public synchronized void accessed() {
        lastAccess = System.currentTimeMillis();
    }

    /** Marks the entry invalid; it then counts as expired. */
    public synchronized void setInvalid() {
        valid = false;
    }

    /** False once setInvalid was called. */
    public synchronized boolean isValid() {
        return valid;
    }

    /** True if the entry is invalid or its time to live has passed. */
    public synchronized boolean isExpired() {
        return !valid || getRightToLive() <= 0;
    }

    /**
     * Share of the time to live still left: 1.0 when just refreshed, 0 when it runs out, below
     * 0 after.
     */
    public synchronized double getRightToLive() {
        long ttl = getTimeToLiveMillis();
        if (ttl <= 0) {
            return 0;
        }
        long age = System.currentTimeMillis() - refreshed;
        return 1.0 - (double) age / ttl;
    }

    private long getTimeToLiveMillis() {
        Object ttl = values.get(TIME_TO_LIVE);
        long seconds = DEFAULT_TTL_SECONDS;
        if (ttl instanceof Number) {
            seconds = ((Number) ttl).longValue();
        } else if (ttl instanceof String) {
            try {
                seconds = Long.parseLong(((String) ttl).trim());
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
        return seconds * 1000L;
    }

    /** Id and values. */
    public String toString() {
        return "AxxCacheEntry[" + id + ", " + values + "]";
    }
}
