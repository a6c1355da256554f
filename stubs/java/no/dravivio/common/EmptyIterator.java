/** Stand-in for the host platform's empty batch iterator. */
package no.dravivio.common;

/**
 * An AxxIterator without elements.
 */
public final class EmptyIterator extends AbstractAxxIterator {

    private static final EmptyIterator INSTANCE = new EmptyIterator();

    private EmptyIterator() {
    }

    /** Returns the shared empty iterator. */
    public static EmptyIterator getInstance() {
        return INSTANCE;
    }

    /** Returns an empty array. */
    public Object[] next_n(int n) {
        return new Object[0];
    }

    /** Always false. */
    public boolean hasNext() {
        return false;
    }

    /** Always 0. */
    public int size() {
        return 0;
    }
}
