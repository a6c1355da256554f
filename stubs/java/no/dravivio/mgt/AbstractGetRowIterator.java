/** Stand-in for the host platform's row iterator of table MBeans: reads the rows one by one. */
package no.dravivio.mgt;

import no.dravivio.common.AbstractAxxIterator;

/**
 * Iterates over the rows of a table: the subclass lists the row MOIDs (fetched on first use), and
 * each row is read as an AttributeList of the given fields from the resource, with the row MOID as
 * its first attribute "Id". Null fields read all attributes of a row.
 */
public abstract class AbstractGetRowIterator extends AbstractAxxIterator {

    private final ManagedResource mr;
    private final String[] fields;
    private MOID[] rows;
    private int next = 0;

    /**
     * Creates the iterator over the rows of the table held by mr.
     */
    protected AbstractGetRowIterator(ManagedResource mr, String[] fields) {
        this.mr = mr;
        this.fields = fields;
    }

    /**
     * Returns the MOIDs of the table's rows.
     */
    protected abstract MOID[] fetchRows(ManagedResource mr);

    private MOID[] rows() {
        if (rows == null) {
            rows = fetchRows(mr);
        }
        return rows;
    }

    /**
     * Reads the next n rows (fewer at the end) as AttributeLists.
     */
    public Object[] next_n(int n) {
        MOID[] all = rows();
        int count = Math.max(0, Math.min(n, all.length - next));
        Object[] result = new Object[count];
        for (int i = 0; i < count; i++) {
            MOID moid = all[next++];
            AttributeList row = new AttributeList();
            row.add("Id", moid);
            row.addAll(mr.getAttributes(moid, fields));
            result[i] = row;
        }
        return result;
    }

    public boolean hasNext() {
        return next < rows().length;
    }

    public int size() {
        return rows().length;
    }
}
