/** Stand-in for the host platform's notification listener: receives notifications one at a time or in lists. */
package no.dravivio.mgt.notification;

import java.util.List;

/**
 * Receiver of management notifications.
 */
public interface NotificationListener {

    /**
     * Handles one notification.
     */
    void handleNotification(Notification notification, Object handback);

    /**
     * Handles a list of notifications, in order.
     */
    void handleNotifications(List<Notification> notifications, Object handback);
}
