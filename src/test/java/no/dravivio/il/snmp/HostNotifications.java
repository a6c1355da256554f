package no.dravivio.il.snmp;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * Test helper: puts every notification it gets into queue; listen() makes it a listener of the
 * host's NotificationHandler until close().
 */
public class HostNotifications implements NotificationListener {

    /** The notifications got, oldest first. */
    public final BlockingQueue<Notification> queue = new LinkedBlockingQueue<Notification>();

    public void handleNotification(Notification n, Object handback) {
        queue.add(n);
    }

    public void handleNotifications(List<Notification> list, Object handback) {
        queue.addAll(list);
    }

    /** Listens to the registered NotificationHandler. */
    public void listen() {
        handler().addNotificationListener(this, null, null);
    }

    /** Stops listening. */
    public void close() {
        handler().removeNotificationListener(this);
    }

    private static NotificationHandler handler() {
        return (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);
    }
}
