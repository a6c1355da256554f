/** Stand-in for the host platform's description of one managed bean attribute. */
package no.dravivio.mgt;

import java.io.Serializable;

/**
 * Describes one attribute of a managed bean class: for a table-valued attribute, the table
 * operations it allows and the id of the constraint on its number of rows.
 */
public class MBeanAttributeInfo implements Serializable {

    private final String name;
    private final int tableAccess;
    private final String constraintId;

    /**
     * Creates the description.
     */
    public MBeanAttributeInfo(String name, int tableAccess, String constraintId) {
        this.name = name;
        this.tableAccess = tableAccess;
        this.constraintId = constraintId;
    }

    /**
     * Returns the attribute name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the table operations the attribute allows (0 none, 3 add and delete).
     */
    public int getTableAccess() {
        return tableAccess;
    }

    /**
     * Returns the id of the constraint on the number of rows, or null.
     */
    public String getConstraintId() {
        return constraintId;
    }
}
