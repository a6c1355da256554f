package no.dravivio.il.snmp;

import no.dravivio.common.AxxIterator;

/**
 * Iterator over the rows of an SNMP table, read from the device in chunks.
 * next_n returns the rows as one-row SnmpTables; next_n_table returns up to n rows as one table.
 */
public interface SnmpTableIterator extends AxxIterator {

    /**
     * Returns the next n rows (or fewer at the end of the table) as one table, with one column
     * per requested column OID and its index table. An exhausted iterator gives an empty table.
     */
    public SnmpTable next_n_table(int n);

    /** Returns the number of rows best read in one go. */
    public int getPreferredBatchSize();
}
