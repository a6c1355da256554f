/** Stand-in for the host platform's deployed component: a name and its properties. */
package no.dravivio.mgt.deploy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One component of the component list (an equipment type or an application), with its properties.
 */
public class Component {

    private final String name;
    private final Properties properties = new Properties();

    /**
     * Creates a component without properties.
     */
    public Component(String name) {
        this.name = name;
    }

    /**
     * Returns the component name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets a property.
     */
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Returns a property, or null.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Returns a list-valued property, its comma-separated items trimmed, or null if it is not set.
     */
    public List<String> getPropertyList(String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        String[] items = value.split(",");
        for (int i = 0; i < items.length; i++) {
            if (items[i].trim().length() > 0) {
                list.add(items[i].trim());
            }
        }
        return list;
    }
}
