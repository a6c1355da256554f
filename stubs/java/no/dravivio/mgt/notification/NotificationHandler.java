/**
 * Stand-in for the host platform's notification service: listeners are added with a filter and a
 * handback, and every notification handed to the service goes to each listener whose filter
 * accepts it. The host registers it in the service locator as "NotificationHandler".
 */
package no.dravivio.mgt.notification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches notifications to the listeners whose filters accept them.
 */
public class NotificationHandler implements NotificationListener {

    /** One listener's registration. */
    private static class Registration {
        final NotificationListener listener;
        final NotificationFilter filter;
        final Object handback;

        Registration(NotificationListener listener, NotificationFilter filter, Object handback) {
            this.listener = listener;
            this.filter = filter;
            this.handback = handback;
        }

        boolean accepts(Notification notification) {
            return filter == null || filter.match(notification);
        }
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

    /**
     * Adds a listener. A null filter accepts every notification; the handback is given back to the
     * listener with each notification.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter,
                                        Object handback) {
        registrations.add(new Registration(listener, filter, handback));
    }

    /**
     * Removes every registration of the listener.
     */
    public void removeNotificationListener(NotificationListener listener) {
        for (Registration r : registrations) {
            if (r.listener == listener) {
                registrations.remove(r);
            }
        }
    }

    /**
     * Dispatches one notification to each listener whose filter accepts it, with that listener's
     * handback (the handback given here is not passed on).
     */
    public void handleNotification(Notification notification, Object handback) {
        for (Registration r : registrations) {
            if (r.accepts(notification)) {
                r.listener.handleNotification(notification, r.handback);
            }
        }
    }

    /**
     * Dispatches a list: each listener gets, in order, the notifications its filter accepts, as one
     * list, with its handback.
     */
    public void handleNotifications(List<Notification> notifications, Object handback) {
        for (Registration r : registrations) {
            List<Notification> accepted = new ArrayList<Notification>();
            Iterator<Notification> i = notifications.iterator();
            while (i.hasNext()) {
                Notification n = i.next();
                if (r.accepts(n)) {
                    accepted.add(n);
                }
            }
            if (!accepted.isEmpty()) {
                r.listener.handleNotifications(accepted, r.handback);
            }
        }
    }
}
