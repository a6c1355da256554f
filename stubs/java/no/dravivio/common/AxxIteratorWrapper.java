/** Stand-in for the host platform's iterator wrapper over collections and other iterators. */
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * AxxIterator over a collection, or over another AxxIterator whose elements are filtered by a
 * predicate or changed by a transformer.
 */
public class AxxIteratorWrapper extends AbstractAxxIterator {

    private Iterator<?> items;
    private int itemCount;
    private AxxIterator source;
    private Predicate predicate;
    private Transformer transformer;

    /** Iterates over a copy of the collection's elements. */
    public AxxIteratorWrapper(Collection<?> collection) {
        List<Object> copy = new ArrayList<Object>(collection);
        items = copy.iterator();
        itemCount = copy.size();
    }

    /** Iterates over the elements of source that the predicate accepts. */
    public AxxIteratorWrapper(AxxIterator source, Predicate predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    /** Iterates over the elements of source, each changed by the transformer. */
    public AxxIteratorWrapper(AxxIterator source, Transformer transformer) {
        this.source = source;
        this.transformer = transformer;
    }

    /**
     * Returns up to n elements. Over an iterator, batches are read until n elements are kept or
     * the source gives an empty or null batch or has no more.
     */
    public Object[] next_n(int n) {
        List<Object> result = new ArrayList<Object>();
        if (source == null) {
            while (result.size() < n && items.hasNext()) {
                result.add(items.next());
            }
            return result.toArray();
        }
        while (result.size() < n && source.hasNext()) {
            Object[] batch = source.next_n(n - result.size());
            if (batch == null || batch.length == 0) {
                break;
            }
            for (int i = 0; i < batch.length; i++) {
                Object o = batch[i];
                if (predicate != null && !predicate.evaluate(o)) {
                    continue;
                }
                result.add(transformer != null ? transformer.transform(o) : o);
            }
        }
        return result.toArray();
    }

    /** True while the collection or the source has more. */
    public boolean hasNext() {
        return source == null ? items.hasNext() : source.hasNext();
    }

    /** The collection's size, or the source's size (before filtering). */
    public int size() {
        return source == null ? itemCount : source.size();
    }

    /** Closes the source, if any. */
    public void close() {
        if (source != null) {
            source.close();
        }
    }
}
