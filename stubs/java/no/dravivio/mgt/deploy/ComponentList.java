/** Stand-in for the host platform's component list: the deployed components and their properties. */
package no.dravivio.mgt.deploy;

import java.util.Set;

/**
 * The components deployed on the server and their properties.
 */
public interface ComponentList {

    /**
     * Returns the names of the components whose "type" property is the given type, such as "NE".
     */
    Set<String> getComponentNames(String type);

    /**
     * Returns a property of a component, or null if the component or the property is missing.
     */
    String getProperty(String component, String key);

    /**
     * Returns the named component, or null.
     */
    Component getComponent(String name);
}
