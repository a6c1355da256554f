/**
 * Stand-in for the host platform's MBean container: holds the registered managed resources by
 * resource id and, as the notification listener given to them, passes their notifications on to
 * the "NotificationHandler" service.
 */
package no.dravivio.mgt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * Holds the managed resources of the server, one per resource id. Notifications it receives go to
 * the NotificationHandler registered in the ServiceLocator; without one they are dropped.
 */
public class MBeanContainer implements NotificationListener {

    private final Map<RID, ManagedResource> resources = new HashMap<RID, ManagedResource>();

    /**
     * Registers a resource under its resource id, replacing any earlier one with that id.
     */
    public synchronized void insertMResource(ManagedResource resource) {
        resources.put(resource.getRID(), resource);
    }

    /**
     * Returns the resource registered under the id, or null.
     */
    public synchronized ManagedResource getMResource(RID rid) {
        return resources.get(rid);
    }

    /**
     * Passes one notification on to the notification handler.
     */
    public void handleNotification(Notification notification, Object handback) {
        NotificationHandler handler = getHandler();
        if (handler != null) {
            handler.handleNotification(notification, handback);
        }
    }

    /**
     * Passes a list of notifications on to the notification handler.
     */
    public void handleNotifications(List<Notification> notifications, Object handback) {
        NotificationHandler handler = getHandler();
        if (handler != null) {
            handler.handleNotifications(notifications, handback);
        }
    }

    private NotificationHandler getHandler() {
        return (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", false);
    }
}
