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
            if (chunk.last != null) {
                last = chunk.last;
            }
            for (SnmpAdapterImpl.Row row : chunk.rows) {
                if (skip > 0) {
                    skip--;
                } else {
                    buffer.add(row);
                }
            }
            ended = chunk.complete || chunk.last == null;
        }
    }

    /**
     * Returns the next n rows, or fewer at the end, as one table with its index table; an
     * empty table when nothing is left.
     */
    public SnmpTable next_n_table(int n) {
        fill(n);
        List<SnmpAdapterImpl.Row> rows = new ArrayList<SnmpAdapterImpl.Row>();
        while (rows.size() < n && !buffer.isEmpty()) {
            rows.add(buffer.remove(0));
        }
        delivered += rows.size();
        return SnmpAdapterImpl.buildTable(columnNames, rows);
    }

    /** Returns the next n rows, or fewer at the end, each as a one-row table. */
    public Object[] next_n(int n) {
        SnmpTable table = next_n_table(n);
        SnmpTable index = table.getIndexTable();
        Object[] result = new Object[table.getRowCount()];
        for (int i = 0; i < result.length; i++) {
            SnmpTable row = new SnmpTable(columnNames);
            SnmpTable rowIndex = new SnmpTable(new String[] { index.getColumnName(0) });
            for (int c = 0; c < columnNames.length; c++) {
                row.setValueAt(0, c, table.getValueAt(i, c));
            }
            rowIndex.setValueAt(0, 0, index.getValueAt(i, 0));
            row.setIndexTable(rowIndex);
            result[i] = row;
        }
        return result;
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
