/** Stand-in for the host platform's layer rate: the transmission layer an alarm is raised on. */
package no.dravivio.mgt.notification;

import java.io.Serializable;

/**
 * A layer rate, identified by a positive number.
 */
public final class LayerRate implements Serializable {

    private final short value;

    private LayerRate(short value) {
        this.value = value;
    }

    /**
     * Returns the layer rate with the given number.
     *
     * @throws IllegalArgumentException if the number is not positive
     */
    public static LayerRate from_short(short value) {
        if (value <= 0) {
            throw new IllegalArgumentException("No layer rate " + value);
        }
        return new LayerRate(value);
    }

    public boolean equals(Object o) {
        return o instanceof LayerRate && ((LayerRate) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return "LR" + value;
    }
}
