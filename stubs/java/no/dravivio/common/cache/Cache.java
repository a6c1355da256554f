/** Stand-in for the host platform's cache of entries selected by filters. */
package no.dravivio.common.cache;

/**
 * A cache of entries, each stored with the filter it was read under.
 */
public interface Cache {

    /** Stores entry as one of those filter selects. */
    public void addEntry(AxxCacheFilter filter, AxxCacheEntry entry);

    /** Removes every entry and filter. */
    public void flush();
}
