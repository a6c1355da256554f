package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.OID;

/**
 * Walks the columns of an SNMP table in chunks (GETBULK), from the first row or from the rows
 * whose index starts with a given prefix, skipping a number of rows first. Rows are read ahead
 * only as far as asked, so hasNext is exact.
 */
public class SnmpTableIteratorImpl implements SnmpTableIterator {

    private final SnmpAdapterImpl adapter;
    private final String[] columnNames;
    private final OID[] columns;
    private final OID prefix;
    private int skip;

    /** Rows read but not handed out yet. */
    private final List<SnmpAdapterImpl.Row> buffer = new ArrayList<SnmpAdapterImpl.Row>();
    /** Index of the last row read from the device. */
    private OID last;
    private boolean ended;
    private int delivered;

    /**
     * @param adapter the adapter reading the rows
     * @param columnNames the column names, as asked
     * @param columns the column OIDs
     * @param prefix only rows whose index starts with this, or null for all
     * @param skip rows to skip from the start
     */
    SnmpTableIteratorImpl(SnmpAdapterImpl adapter, String[] columnNames, OID[] columns,
                          OID prefix, int skip) {
        this.adapter = adapter;
        this.columnNames = columnNames;
        this.columns = columns;
        this.prefix = prefix;
        this.skip = Math.max(0, skip);
        this.ended = columns.length == 0;
    }

    /** Reads about n more rows into the buffer; marks the end when the table is done. */
    private void fill(int n) {
        while (!ended && buffer.size() < n) {
            int want = n - buffer.size() + skip;
            SnmpAdapterImpl.Chunk chunk = adapter.readRows(columns, last, prefix, want);
            last = chunk.last;
            for (SnmpAdapterImpl.Row row : chunk.rows) {
                if (skip > 0) {
                    skip--;
                } else {
                    buffer.add(row);
                }
            }
            // A chunk without rows (last null) is complete, as want is above 0
            ended = chunk.complete;
        }
    }

    /**
     * Returns the next n rows, or fewer at the end, as one table with its index table; an
     * empty table when nothing is left.
     */
    public SnmpTable next_n_table(int n) {
        return SnmpAdapterImpl.buildTable(columnNames, take(n));
    }

    /** Returns the next n rows, or fewer at the end, each as a one-row table. */
    public Object[] next_n(int n) {
        List<SnmpAdapterImpl.Row> rows = take(n);
        Object[] result = new Object[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = SnmpAdapterImpl.buildTable(columnNames, rows.subList(i, i + 1));
        }
        return result;
    }

    /** Hands out the next n rows, or fewer at the end. */
    private List<SnmpAdapterImpl.Row> take(int n) {
        fill(n);
        List<SnmpAdapterImpl.Row> rows = new ArrayList<SnmpAdapterImpl.Row>();
        while (rows.size() < n && !buffer.isEmpty()) {
            rows.add(buffer.remove(0));
        }
        delivered += rows.size();
        return rows;
    }

    public boolean hasNext() {
        fill(1);
        return !buffer.isEmpty();
    }

    /** Returns the number of rows known: handed out and read ahead. */
    public int size() {
        return delivered + buffer.size();
    }

    public void close() {
        buffer.clear();
        ended = true;
    }

    public int getPreferredBatchSize() {
        return SnmpAdapterImpl.BULK_ROWS;
    }
}
