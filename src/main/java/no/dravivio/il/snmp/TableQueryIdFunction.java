package no.dravivio.il.snmp;

import java.util.Properties;

/**
 * An ID function which queries an SNMP table to find the identification string.<br>
 * An example:<br>
 * Suppose you have the table:<br>
 * &nbsp;&nbsp;&nbsp;hostnameTabele<p>
 * <table border="1">
 * <tr><td>ID</td><td>Hostname</td></tr>
 * <tr><td>1234</td><td>Ragnarok</td></tr>
 * <tr><td>1235</td><td>Midgard</td></tr>
 * </table><p>
 * This plugin will then query the table hostnameTabele with with
 * <code>queryCol</code> as queryColumn,<code>queryValue</code> as
 * the search string and return (as an example) the value of <code>resultColumn</code> which
 * is ID. <br>
 * Each field in <code>queryCol</code> will be searched for the <code>queryValue</code> and
 * only the first match is used.
 *
 */
public class TableQueryIdFunction implements IdentificationFunction
{
    private String tableOid;
    private String queryValue;
    private String[] columnOids;


    /**
     * Processes the given properties, and configures this plugin.
     *
     * @param prop The properties used for configuration
     */
    public void init(Properties prop)
    {
        tableOid = prop.getProperty("table");
        queryValue = prop.getProperty("queryValue");
        String queryColumn = prop.getProperty("queryColumn");
        String resultColumn = prop.getProperty("resultColumn");
        // Index 0 is the column searched and index 1 is the column returned;
        // getIdentificationString relies on this order.
        columnOids = new String[]{queryColumn, resultColumn};
    }

    /**
     * Does the actual processing.
     *
     * @param adapter An SnmpAdapter
     */
    public String getIdentificationString(SnmpAdapter adapter)
    {
        String idStr = null;
        SnmpTableIterator iter = adapter.getSnmpTableIterator(tableOid, columnOids, null);
        try
        {
            while (iter.hasNext())
            {
                // Rows are fetched one at a time so the scan can stop at the first match without
                // reading the rest of the table.
                SnmpTable row = iter.next_n_table(1);
                if (row == null)
                {
                    continue;
                }
                Object val = row.getValueAt(0, columnOids[0]);
                // Cells are compared by their string form. If several rows match, only the first
                // is used.
                if (val != null && queryValue.equals(val.toString()))
                {
                    idStr = row.getValueAt(0, columnOids[1]).toString();
                    break;
                }
            }
        }
        finally
        {
            // Close runs exactly once, whether the loop stopped on a match, ran out of rows or
            // threw.
            iter.close();
        }
        // Stays null when the table is empty or no row matches.
        return idStr;
    }

}
