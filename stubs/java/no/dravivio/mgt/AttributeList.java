/** Stand-in for the host platform's attribute list; also usable as a where-clause of attribute values. */
package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.common.expr.IWhere;

/**
 * An ordered list of attributes. Names are looked up in list order, the first match wins. Used as
 * a where-clause, its values in order make up an index filter.
 */
public class AttributeList extends ArrayList<Attribute> implements IWhere {

    private boolean containsException = false;

    /**
     * Appends an attribute with the given name and value.
     */
    public void add(String name, Object value) {
        add(new Attribute(name, value));
    }

    /**
     * Returns the attribute at the given position.
     */
    public Attribute getAttribute(int index) {
        return get(index);
    }

    /**
     * Returns the first attribute with the given name, or null.
     */
    public Attribute getAttribute(String name) {
        for (Attribute a : this) {
            if (name.equals(a.getName())) {
                return a;
            }
        }
        return null;
    }

    /**
     * Returns the value of the first attribute with the given name, or null.
     */
    public Object getValue(String name) {
        Attribute a = getAttribute(name);
        return a == null ? null : a.getValue();
    }

    /**
     * Removes the first attribute with the given name and returns it, or null if there is none.
     */
    public Attribute removeAttribute(String name) {
        Iterator<Attribute> i = iterator();
        while (i.hasNext()) {
            Attribute a = i.next();
            if (name.equals(a.getName())) {
                i.remove();
                return a;
            }
        }
        return null;
    }

    /**
     * Removes the first attribute with the given name. True if one was removed.
     */
    public boolean remove(String name) {
        return removeAttribute(name) != null;
    }

    /**
     * Marks whether some values in the list are exceptions instead of attribute values.
     */
    public void setContainsException(boolean containsException) {
        this.containsException = containsException;
    }
}
