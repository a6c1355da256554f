/**
 * Stand-in for the host platform's base class of managed resources: keeps the resource id, label,
 * equipment type, feature set, query loader manager and thread group, and sends notifications to
 * the "MBeanContainer" service.
 */
package no.dravivio.mgt.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.query.LoaderManager;

/**
 * Base class of managed resources. Subclasses serve the attributes; this class holds what every
 * resource has. The features of a resource are the comma-separated "features" property of its
 * equipment type in the component list.
 */
public abstract class AbstractManagedResource implements ManagedResource {

    /**
     * The named features enabled for a resource.
     */
    public static class Features {

        private final Set<String> names;

        /**
         * Creates the set from the enabled feature names.
         */
        public Features(Set<String> names) {
            this.names = names;
        }

        /**
         * True if the named feature is enabled.
         */
        public boolean isEnabled(String name) {
            return names.contains(name);
        }
    }

    private RID rid;
    private String userLabel;
    private String equipmentType;
    private Features features;
    private LoaderManager loaderManager;
    private ThreadGroup threadGroup;

    /**
     * Returns the id of this resource.
     */
    public RID getRID() {
        return rid;
    }

    /**
     * Sets the id of this resource.
     */
    protected void setRID(RID rid) {
        this.rid = rid;
    }

    /**
     * Sets the label shown to users.
     */
    protected void setUserLabel(String userLabel) {
        this.userLabel = userLabel;
    }

    /**
     * Sets the equipment type of this resource.
     */
    protected void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    /**
     * Returns the equipment type of this resource.
     */
    public String getEquipmentType() {
        return equipmentType;
    }

    /**
     * Reads the features of the equipment type from the component list.
     */
    protected void initFeatures() {
        Set<String> names = new HashSet<String>();
        Component c = equipmentType == null ? null
            : ComponentListImpl.getInstance().getComponent(equipmentType);
        List<String> list = c == null ? null : c.getPropertyList("features");
        if (list != null) {
            names.addAll(list);
        }
        features = new Features(names);
    }

    /**
     * Returns the features of this resource, reading them first if reload is set or they have not
     * been read.
     */
    public Features getFeatures(boolean reload) {
        if (reload || features == null) {
            initFeatures();
        }
        return features;
    }

    /**
     * Sets the loader manager that serves queries on this resource (null for none).
     */
    protected void setLoaderManager(LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    /**
     * Returns the loader manager that serves queries on this resource, or null.
     */
    public LoaderManager getLoaderManager() {
        return loaderManager;
    }

    /**
     * Returns the thread group for the threads of this resource, created on first use.
     */
    public synchronized ThreadGroup getThreadGroup() {
        if (threadGroup == null) {
            threadGroup = new ThreadGroup("Resource " + (rid == null ? "" : rid.getId()));
        }
        return threadGroup;
    }

    /**
     * Sends a notification to the MBeanContainer service, which passes it on; without one
     * registered the notification is dropped.
     */
    protected void sendNotification(Notification notification) {
        MBeanContainer container =
            (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", false);
        if (container != null) {
            container.handleNotification(notification, null);
        }
    }

    /**
     * Starts the resource. The base class has nothing to start.
     */
    public void startup() {
    }

    /**
     * Stops the resource. The base class has nothing to stop.
     */
    public void shutdown(boolean removeActiveAlarms) {
    }
}
