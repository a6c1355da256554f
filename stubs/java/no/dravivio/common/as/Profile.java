/** Stand-in for the host platform's application profile: the settings of the running process. */
package no.dravivio.common.as;

import java.util.Properties;

/**
 * Settings of the running process: the profile file's properties, each overridden by a System
 * property of the same name (read at each call).
 */
public class Profile {

    /** Property holding the profile's name (the application's component name). */
    public static final String NAME_PROPERTY = "profile.name";

    private final Properties properties;

    /** Creates a profile over the given properties. */
    public Profile(Properties properties) {
        this.properties = properties;
    }

    /** Returns the setting, or null if it is not set. */
    public String getProperty(String name) {
        String value = System.getProperty(name);
        return value != null ? value : properties.getProperty(name);
    }

    /** Returns the setting, or def if it is not set. */
    public String getProperty(String name, String def) {
        String value = getProperty(name);
        return value != null ? value : def;
    }

    /** Returns the profile's name (property profile.name), or null if it is not set. */
    public String getName() {
        return getProperty(NAME_PROPERTY);
    }
}
