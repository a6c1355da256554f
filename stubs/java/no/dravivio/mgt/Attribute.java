/** Stand-in for the host platform's managed object attribute: a name and a value. */
package no.dravivio.mgt;

import java.io.Serializable;

/**
 * One attribute of a managed object: its name and value. The value may be an exception that says
 * why the attribute could not be read.
 */
public class Attribute implements Serializable {

    private final String name;
    private final Object value;

    /**
     * Creates an attribute.
     */
    public Attribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the attribute name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the attribute value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Returns the value as an int: a Number's int value, otherwise the value's text parsed as an
     * int.
     */
    public int getIntValue() {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }

    /**
     * Returns "name=value".
     */
    public String toString() {
        return name + "=" + value;
    }
}
