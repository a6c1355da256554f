/** Stand-in for the host platform's base class of batch iterators. */
package no.dravivio.common;

/**
 * Base of AxxIterator implementations; close does nothing unless overridden.
 */
public abstract class AbstractAxxIterator implements AxxIterator {

    /** Does nothing; iterators holding resources override it. */
    public void close() {
    }
}
