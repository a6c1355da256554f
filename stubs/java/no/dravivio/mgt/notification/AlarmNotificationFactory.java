/** Stand-in for the host platform's alarm notification factory. */
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * Makes alarm notifications.
 */
public class AlarmNotificationFactory {

    private AlarmNotificationFactory() {
    }

    /**
     * Makes a clearable alarm about source with indeterminate severity and probable cause
     * "unknown"; the caller sets the severity.
     */
    public static AlarmNotification createNotification(MOID source, long sequenceNumber) {
        return createNotification(source, sequenceNumber, Severity.SEVERITY_INDETERMINATE, "unknown", true);
    }

    /**
     * Makes an alarm about source with the given severity, probable cause and clearability.
     */
    public static AlarmNotification createNotification(MOID source, long sequenceNumber, Severity severity,
                                                       String probableCause, boolean clearable) {
        return new AlarmNotification(source, sequenceNumber, severity, probableCause, clearable);
    }
}
