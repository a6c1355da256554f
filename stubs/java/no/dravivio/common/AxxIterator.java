/** Stand-in for the host platform's batch iterator. */
package no.dravivio.common;

/**
 * Iterator that hands out its elements in batches.
 */
public interface AxxIterator {

    /**
     * Returns up to n next elements; fewer (possibly none) at the end. Some implementations
     * return null when nothing more could be read.
     */
    public Object[] next_n(int n);

    /** True while more elements may be read. */
    public boolean hasNext();

    /** Returns the total number of elements, as far as known. */
    public int size();

    /** Releases what the iterator holds. */
    public void close();
}
