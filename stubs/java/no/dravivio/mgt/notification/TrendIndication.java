/** Stand-in for the host platform's alarm trend indication: how an alarm's severity moved. */
package no.dravivio.mgt.notification;

import java.io.Serializable;

/**
 * Whether an alarm is more severe, less severe or as severe as the earlier alarm it replaces.
 */
public final class TrendIndication implements Serializable {

    /** More severe than before (or no earlier alarm). */
    public static final TrendIndication MORE_SEVERE = new TrendIndication(0, "more severe");
    /** Same severity as before. */
    public static final TrendIndication NO_CHANGE = new TrendIndication(1, "no change");
    /** Less severe than before. */
    public static final TrendIndication LESS_SEVERE = new TrendIndication(2, "less severe");

    private final int value;
    private final String name;

    private TrendIndication(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Compares the severity of a new alarm with the one of the alarm it replaces.
     */
    public static TrendIndication compareSeverity(Severity newSeverity, Severity oldSeverity) {
        int diff = newSeverity.value() - oldSeverity.value();
        if (diff > 0) {
            return MORE_SEVERE;
        }
        return diff < 0 ? LESS_SEVERE : NO_CHANGE;
    }

    public boolean equals(Object o) {
        return o instanceof TrendIndication && ((TrendIndication) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return name;
    }
}
