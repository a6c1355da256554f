/** Stand-in for the host platform's table managed bean, whose rows come from a row provider. */
package no.dravivio.mgt;

import java.io.Serializable;

import no.dravivio.common.AxxIterator;

/**
 * A table-valued managed bean. Its rows are supplied by a {@link RowProvider}; the table access
 * says which row operations it allows (0 none, 3 add and delete).
 */
public class AxxMBTable implements Serializable {

    /**
     * Supplies the rows of a table from the resource that holds them.
     */
    public interface RowProvider extends Serializable {

        /** Returns an iterator over the rows' attributes (AttributeLists), reading row by row. */
        AxxIterator getRowIterator(ManagedResource mr, String[] fields);
    }

    private final RowProvider rowProvider;
    private final int tableAccess;

    /**
     * Creates the table. The management server calls this by reflection when the table is created.
     */
    public AxxMBTable(RowProvider rowProvider, int tableAccess) {
        this.rowProvider = rowProvider;
        this.tableAccess = tableAccess;
    }

    /**
     * Returns the provider of the rows.
     */
    public RowProvider getRowProvider() {
        return rowProvider;
    }
}
