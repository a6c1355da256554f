/** Stand-in for the host platform's cache filter: selects a set of cache entries. */
package no.dravivio.common.cache;

/**
 * Selects a set of cache entries, and remembers whether the cache holds all of them (complete).
 */
public abstract class AxxCacheFilter {

    private volatile boolean complete = false;

    /** True if the cache holds every entry the filter selects. */
    public boolean isComplete() {
        return complete;
    }

    /** Sets whether the cache holds every entry the filter selects. */
    public void setCompleteness(boolean complete) {
        this.complete = complete;
    }

    /**
     * Compares the filters' selections: 0 if they select the same entries, above 0 if this
     * filter selects all that other selects and more, below 0 otherwise.
     */
    public abstract int compareTo(AxxCacheFilter other);
}
