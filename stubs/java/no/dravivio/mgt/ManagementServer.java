/**
 * Stand-in for the host platform's management server: a registry of created MBeans that answers
 * queries, creates MBeans (by reflection when a constructor signature is given) and reads
 * attributes through the managed resource that holds an object.
 */
package no.dravivio.mgt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import no.dravivio.common.as.ServiceLocator;

/**
 * Registry of the MBeans created on the server. Attributes are read from the managed resource
 * registered in the "MBeanContainer" service under the object's resource id.
 */
public class ManagementServer {

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
    static {
        Class<?>[] p = {int.class, long.class, boolean.class, short.class, byte.class, char.class,
            float.class, double.class};
        for (int i = 0; i < p.length; i++) {
            PRIMITIVES.put(p[i].getName(), p[i]);
        }
    }

    /** Created MBeans in creation order; the value is the bean object, or null for a bare entry. */
    private final Map<MOID, Object> mbeans = new LinkedHashMap<MOID, Object>();

    /**
     * Creates the MBean moid. With a signature, the bean object is built by the constructor of the
     * MOID's class that takes those parameter types (class names, or primitive names such as
     * "int"); without one, only the id is registered. An id can be created once.
     */
    public void create(MOID moid, Object[] params, String[] signature) {
        Object bean = null;
        if (signature != null) {
            try {
                Class<?>[] types = new Class<?>[signature.length];
                for (int i = 0; i < signature.length; i++) {
                    Class<?> prim = PRIMITIVES.get(signature[i]);
                    types[i] = prim != null ? prim : Class.forName(signature[i]);
                }
                bean = Class.forName(moid.getClassname()).getConstructor(types).newInstance(params);
            } catch (Exception e) {
                throw new MBeanException("Could not create MBean " + moid, e);
            }
        }
        synchronized (mbeans) {
            if (mbeans.containsKey(moid)) {
                throw new OperationException("MBean already exists: " + moid);
            }
            mbeans.put(moid, bean);
        }
    }

    /**
     * Returns the ids of the created MBeans that match the pattern: a null class name, object id
     * or resource id in the pattern matches any.
     */
    public MOIDList queryMBeans(MOID pattern) {
        MOIDList result = new MOIDList();
        synchronized (mbeans) {
            for (MOID m : mbeans.keySet()) {
                if (matches(pattern.getClassname(), m.getClassname())
                        && matches(pattern.getObjectId(), m.getObjectId())
                        && matches(pattern.getResourceId(), m.getResourceId())) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    /**
     * Returns the bean object of a created MBean (such as an AxxMBTable), or null for a bare
     * entry or an id not created.
     */
    public Object getMBean(MOID moid) {
        synchronized (mbeans) {
            return mbeans.get(moid);
        }
    }

    private static boolean matches(Object pattern, Object value) {
        return pattern == null || Objects.equals(pattern, value);
    }

    /**
     * Reads one attribute of a managed object from the resource that holds it. A failure of the
     * resource comes back as an MBeanException with the resource's exception as cause.
     */
    public Object getAttribute(MOID moid, String attribute) throws MBeanException {
        MBeanContainer container =
            (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
        ManagedResource mr = container.getMResource(moid.getResourceId());
        if (mr == null) {
            throw new InstanceNotFoundException("No managed resource " + moid.getResourceId());
        }
        try {
            return mr.getAttribute(moid, attribute);
        } catch (RuntimeException e) {
            throw new MBeanException("Could not get " + attribute + " of " + moid, e);
        }
    }

    /**
     * Returns the description of the object's class. This stand-in holds no class descriptions,
     * so the description has no attributes.
     */
    public MBeanInfo getMBeanInfo(MOID moid) {
        return new MBeanInfo(new MBeanAttributeInfo[0]);
    }
}
