/** Stand-in for the host platform's iterator over cached entries. */
package no.dravivio.common.cache;

import java.util.Iterator;
import java.util.NoSuchElementException;

import no.dravivio.common.AbstractAxxIterator;

/**
 * An iterator over entries of a Cache, as handed out by the cache; usable as a batch iterator
 * and as a java.util.Iterator whose next() reads a batch of one.
 */
public abstract class CachedIterator extends AbstractAxxIterator implements Iterator {

    /** Returns the next element, read through next_n(1). */
    public Object next() {
        Object[] one = hasNext() ? next_n(1) : null;
        if (one == null || one.length == 0) {
            throw new NoSuchElementException();
        }
        return one[0];
    }
}
