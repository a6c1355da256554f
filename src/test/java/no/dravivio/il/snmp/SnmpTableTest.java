/*
 * Tests that an SnmpTable written past its size grows and pads the new cells with empty strings,
 * and that renaming a column keeps its place and data.
 */
package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** Growth and renaming of an SnmpTable. */
public class SnmpTableTest {

    @Test
    public void setPastRowCountPadsEveryColumnAndAddColumnPadsToRowCount() {
        SnmpTable t = new SnmpTable(new String[] {"a", "b"});
        // Writing row 2 of an empty table gives 3 rows. Rows 0 and 1 of "a", and all of "b",
        // become "".
        t.setValueAt(2, "a", "x");
        assertEquals(3, t.getRowCount());
        assertEquals(Arrays.asList("", "", "x"), t.getColumn("a"));
        assertEquals(Arrays.asList("", "", ""), t.getColumn("b"));
        // An unknown column name adds the column, padded to the current 3 rows, without adding
        // rows.
        t.setValueAt(1, "c", "y");
        assertEquals(3, t.getRowCount());
        assertEquals(Arrays.asList("", "y", ""), t.getColumn("c"));
        // getRow lists the values in column order a, b, c, so row 2 is "x", "", "".
        assertEquals(Arrays.asList("x", "", ""), t.getRow(2));
    }

    @Test
    public void renamedColumnKeepsPositionAndData() {
        SnmpTable t = new SnmpTable(new String[] {"1.3.6.1.2.1.2.2.1.2", "ifType"});
        t.setValueAt(0, 0, "eth0");
        t.setColumnName(0, "name");
        assertEquals("name", t.getColumnName(0));
        assertEquals("eth0", t.getValueAt(0, "name"));
        // After the rename the old name no longer finds the column.
        assertNull(t.getColumn("1.3.6.1.2.1.2.2.1.2"));
    }

    @Test
    public void renameToOwnNameKeepsData() {
        SnmpTable t = new SnmpTable(new String[] {"ifDescr", "ifType"});
        // An attribute named like its OID is renamed to its own name by SnmpResource.fixTable.
        t.setValueAt(0, 1, "6");
        // Renaming a column to the name it already has must not lose its data.
        t.setColumnName(1, "ifType");
        assertEquals("6", t.getValueAt(0, "ifType"));
    }
}
