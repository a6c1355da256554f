/** Stand-in for the host platform's alarm severity: a fixed, ordered set of values. */
package no.dravivio.mgt.notification;

import java.io.Serializable;

/**
 * Severity of an alarm. Values are ordered: a higher value is more severe, CLEARED is lowest.
 */
public final class Severity implements Serializable {

    /** The alarm is cleared. */
    public static final Severity SEVERITY_CLEARED = new Severity(0, "cleared");
    /** Severity not known. */
    public static final Severity SEVERITY_INDETERMINATE = new Severity(1, "indeterminate");
    /** Warning. */
    public static final Severity SEVERITY_WARNING = new Severity(2, "warning");
    /** Minor. */
    public static final Severity SEVERITY_MINOR = new Severity(3, "minor");
    /** Major. */
    public static final Severity SEVERITY_MAJOR = new Severity(4, "major");
    /** Critical. */
    public static final Severity SEVERITY_CRITICAL = new Severity(5, "critical");

    private static final Severity[] VALUES = {
        SEVERITY_CLEARED, SEVERITY_INDETERMINATE, SEVERITY_WARNING,
        SEVERITY_MINOR, SEVERITY_MAJOR, SEVERITY_CRITICAL
    };

    private final int value;
    private final String name;

    private Severity(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /** Returns the severity with the given value (0 cleared .. 5 critical). */
    public static Severity from_int(int value) {
        if (value < 0 || value >= VALUES.length) {
            throw new IllegalArgumentException("No severity " + value);
        }
        return VALUES[value];
    }

    /** Returns the value: higher is more severe. */
    public int value() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof Severity && ((Severity) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return name;
    }
}
