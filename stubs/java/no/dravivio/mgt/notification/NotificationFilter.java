/** Stand-in for the host platform's notification filter: picks the notifications a listener gets. */
package no.dravivio.mgt.notification;

/**
 * Decides which notifications a listener registered with {@link NotificationHandler} receives.
 */
public interface NotificationFilter {

    /** Returns true if the notification should reach the listener. */
    boolean match(Notification notification);
}
