package no.dravivio.il.snmp.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.cache.AxxCacheEntry;
import no.dravivio.common.cache.Cache;
import no.dravivio.common.cache.CachedIterator;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;

/**
 * Wrapper for iterators that cache responses from the network
 */
public class CachedSNMPIterator extends CachedIterator implements SnmpTableIterator
{
    /** The real iterator */
    protected AxxIterator iter = null;

    /** The real iterator, table */
    protected SnmpTable table = null;

    /** The next row of the table to hand out */
    protected int row = 0;

    /** The global cache */
    protected Cache cache = null;

    /** The cache filter for this SNMP operation */
    protected SNMPCacheFilter filter = null;

    protected Map items = new HashMap();


    /**
     * The real iterator must be initialized using some SNMP function
     * @param cache cache for SNMP data
     * @param filter for caching this request
     * @param iter A "table" iterator
     */
    public CachedSNMPIterator(Cache cache, SNMPCacheFilter filter, AxxIterator iter)
    {
        this.cache = cache;
        this.filter = filter;
        this.iter = iter;
    }

    /**
     * The real iterator must be initialized using some SNMP function
     * @param cache cache for SNMP data
     * @param filter for caching this request
     * @param table The content
     */
    public CachedSNMPIterator(Cache cache, SNMPCacheFilter filter, SnmpTable table)
    {
        this.cache = cache;
        this.filter = filter;
        this.table = table;
    }

    /* (non-Javadoc)
     * @see no.dravivio.il.snmp.SnmpTableIterator#next_n(int)
     */
    public Object[] next_n(int n)
    {
        if (iter == null)
        {
            // An instance built from a table hands out its next n rows, each as a one-row table.
            List rows = new ArrayList();
            while (rows.size() < n && hasNext())
            {
                rows.add(next_n_table(1));
            }
            return rows.toArray();
        }
        if (iter.hasNext())
        {
            Object[] oids = iter.next_n(n);
            // An entry is added only for an OID not already in the cache, so rereading the same
            // rows adds no duplicate entries.
            for (int i = 0; i < oids.length; i++)
            {
                // Check if cache entry is missing
                String objectId = (String)oids[i];
                AxxCacheEntry entry = ((SNMPCache)cache).findMatchingEntry(objectId);
                if (entry == null)
                {
                    // Add new entry to cache
                    entry = new AxxCacheEntry(objectId, new HashMap());
                    cache.addEntry(filter, entry);
                }
            }
            // The filter is marked complete on the batch that drains the wrapped iterator.
            if (!iter.hasNext() && filter != null)
            {
                filter.setCompleteness(true);
            }
            return oids;
        }
        // This also covers a call made after the iterator is already drained, which returns an
        // empty array rather than null.
        if (filter != null)
        {
            filter.setCompleteness(true);
        }
        return new Object[0];
    }

    /* (non-Javadoc)
     * @see no.dravivio.il.snmp.SnmpTableIterator#next_n_table(int)
     */
    public SnmpTable next_n_table(int n)
    {
        if (iter == null)
        {
            // An instance built from a table hands out its next n rows, with their index rows.
            SnmpTable rows = new SnmpTable(table.getColumnNames());
            SnmpTable indexes = new SnmpTable(table.getIndexTable().getColumnNames());
            rows.setIndexTable(indexes);
            for (int i = 0; i < n && row < table.getRowCount(); i++, row++)
            {
                for (int c = 0; c < table.getColumnCount(); c++)
                {
                    rows.setValueAt(i, c, table.getValueAt(row, c));
                }
                for (int c = 0; c < indexes.getColumnCount(); c++)
                {
                    indexes.setValueAt(i, c, table.getIndexTable().getValueAt(row, c));
                }
            }
            return rows;
        }
        if (iter.hasNext())
        {
            // Read from wrapped TableIterator
            SnmpTable table = ((SnmpTableIterator)iter).next_n_table(n);
            SnmpTable indexes = table.getIndexTable();

            for (int i = 0; i < indexes.getRowCount(); i++)
            {
                // Check if cache entry is missing
                String oid = filter.getOID() + "." + (String)indexes.getValueAt(i, 0);
                AxxCacheEntry entry = ((SNMPCache)cache).findMatchingEntry(oid);
                if (entry == null)
                {
                    // Add new entry to cache
                    ArrayList vars = table.getRow(i);
                    Map values = new HashMap();
                    // Each value of the row is stored under the column name at the same position.
                    for (int c = 0; c < vars.size(); c++)
                    {
                        values.put(table.getColumnName(c), vars.get(c));
                    }
                    entry = new AxxCacheEntry(oid, values);
                    cache.addEntry(filter, entry);
                }
            }
            if (!iter.hasNext() && filter != null)
            {
                filter.setCompleteness(true);
            }
            return table;
        }
        if (filter != null)
        {
            filter.setCompleteness(true);
        }
        // An exhausted iterator yields an empty table rather than null.
        return new SnmpTable();
    }

    /**
     * Returns the number of items to retrieve in one go/batch.
     *
     * @return The number of items to retrieve in one go/batch
     */
    public int getPreferredBatchSize()
    {
        // The batch size is fixed at 10, whatever the wrapped iterator prefers.
        return 10;
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.AxxIterator#hasNext()
     */
    public boolean hasNext()
    {
        // An instance built from a table has no iterator; it has elements until its rows are
        // handed out, and its close does nothing.
        if (iter == null)
        {
            return table != null && row < table.getRowCount();
        }
        return iter.hasNext();
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.AxxIterator#size()
     */
    public int size()
    {
        if (iter == null)
        {
            return table == null ? 0 : table.getRowCount();
        }
        return iter.size();
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.AxxIterator#close()
     */
    public void close()
    {
        if (iter != null)
        {
            iter.close();
        }
    }

    /**
     * Gets the next n elements from the list.
     *
     * @param size the number of elements to get
     * @return The (partial) list of elements
     * @throws NoSuchElementException if the iterator is empty
     */
    public List nextN(int size)
    {
        // Unlike next_n, which returns an empty array when exhausted, this throws.
        if (!hasNext()) throw new NoSuchElementException();
        return Arrays.asList(next_n(size));
    }

}
