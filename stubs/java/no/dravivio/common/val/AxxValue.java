/** Stand-in for the host platform's wrapped attribute value. */
package no.dravivio.common.val;

import java.io.Serializable;

/**
 * An attribute value wrapping a plain Java value.
 */
public class AxxValue implements Serializable {

    private final Object value;

    /** Wraps value. */
    public AxxValue(Object value) {
        this.value = value;
    }

    /** Returns the plain value. */
    public Object getValue() {
        return value;
    }

    /** The plain value as text. */
    public String toString() {
        return String.valueOf(value);
    }
}
