/**
 * Stand-in for the host platform's component list, read from ../res/config/components.properties
 * (relative to the working directory bin/). Each line is "component.property=value"; the text
 * after the last dot of the key is the property name. For example:
 *   MIB_II.type=NE
 *   MIB_II.protocol=snmp
 *   MIB_II.multi_interface=no
 * Without the file the list is empty.
 */
package no.dravivio.mgt.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The component list, loaded once from the components file.
 */
public class ComponentListImpl implements ComponentList {

    /** Where the list is read from, relative to the working directory. */
    public static final String FILE = "../res/config/components.properties";

    private static ComponentListImpl instance;

    private final Map<String, Component> components = new LinkedHashMap<String, Component>();

    /**
     * Returns the list, reading the file on first use.
     */
    public static synchronized ComponentList getInstance() {
        if (instance == null) {
            instance = new ComponentListImpl(new File(FILE));
        }
        return instance;
    }

    private ComponentListImpl(File file) {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read component list " + file, e);
            }
        }
        Iterator<String> keys = new TreeSet<String>(props.stringPropertyNames()).iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            int dot = key.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            String name = key.substring(0, dot);
            Component c = components.get(name);
            if (c == null) {
                c = new Component(name);
                components.put(name, c);
            }
            c.setProperty(key.substring(dot + 1), props.getProperty(key).trim());
        }
    }

    public Set<String> getComponentNames(String type) {
        Set<String> names = new TreeSet<String>();
        for (Component c : components.values()) {
            if (type.equals(c.getProperty("type"))) {
                names.add(c.getName());
            }
        }
        return names;
    }

    public String getProperty(String component, String key) {
        Component c = components.get(component);
        return c == null ? null : c.getProperty(key);
    }

    public Component getComponent(String name) {
        return components.get(name);
    }
}
