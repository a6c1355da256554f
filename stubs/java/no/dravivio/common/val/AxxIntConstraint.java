/** Stand-in for the host platform's integer range constraint. */
package no.dravivio.common.val;

/**
 * Allows the integers from min to max, both included.
 */
public class AxxIntConstraint {

    private final int min;
    private final int max;

    /** Creates the constraint min..max. */
    public AxxIntConstraint(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /** The range as "min..max". */
    public String toString() {
        return min + ".." + max;
    }
}
