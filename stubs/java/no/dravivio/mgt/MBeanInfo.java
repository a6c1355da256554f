/** Stand-in for the host platform's description of a managed bean class. */
package no.dravivio.mgt;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a managed bean class by its attributes.
 */
public class MBeanInfo implements Serializable {

    private final Map<String, MBeanAttributeInfo> attributes = new LinkedHashMap<String, MBeanAttributeInfo>();

    /**
     * Creates the description from the class's attributes.
     */
    public MBeanInfo(MBeanAttributeInfo[] attributes) {
        for (int i = 0; i < attributes.length; i++) {
            this.attributes.put(attributes[i].getName(), attributes[i]);
        }
    }

    /**
     * Returns the description of the named attribute, or null if the class has none.
     */
    public MBeanAttributeInfo getAttribute(String name) {
        return attributes.get(name);
    }
}
