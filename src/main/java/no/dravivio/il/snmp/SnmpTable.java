package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Table object to handle returned SNMP tables
 */

public class SnmpTable {
  /**
   * Column data is keyed by name, and the columns list holds the order. Both must change together.
   */
  private HashMap data = new HashMap();
  private ArrayList columns = new ArrayList();
  private int rowCount = 0;
  /**
   * Filler used when padding columns, so unset cells read as "" rather than null.
   */
  private String empty = "";
  private SnmpTable indexTable = null;

  public SnmpTable() {
  }

  /** Create a new table with the selected column names
   */
  public SnmpTable(String[] columns) {
    if (columns != null) {
      for (int i = 0; i < columns.length; i++) {
        addColumn(columns[i]);
      }
    }
  }

  /** Create a new table with the selected column names
   */
  public SnmpTable(ArrayList columns) {
    if (columns != null) {
      for (int i = 0; i < columns.size(); i++) {
        addColumn((String)columns.get(i));
      }
    }
  }

  /** Add a new column with the given name, filled up to the current row count.
   * @param name the Column name
   * @return the new column
   */
  public ArrayList addColumn(String name) {
    columns.add(name);
    ArrayList column = new ArrayList();
    data.put(name, column);
    // A new column is padded to the current row count so that all columns keep the same length.
    column.ensureCapacity(rowCount);
    while (column.size() < rowCount) {
      column.add(empty);
    }
    return column;
  }

  /** Get the number of columns in this table.
   * @return the number of columns
   */
  public int getColumnCount() {
    return (columns.size());
  }

  /** Get the name of the column
   * @param idx the column idx
   * @return the name of the column
   */
  public String getColumnName(int idx) {
    return ((String)columns.get(idx));
  }

  /** Get the column names in a list
   */
  public ArrayList getColumnNames() {
    // Returns the live list. Changing it bypasses the name-to-data map.
    return (columns);
  }

  /** Get the number of rows in the table
   * @return the number of rows in the table
   */
  public int getRowCount() {
    return (rowCount);
  }

  /** Get the value at the given row/columnIdx
   * @param row the row
   * @param column the column index
   */
  public Object getValueAt(int row, int column) {
    String name = getColumnName(column);
    return (getValueAt(row, name));
  }

  /** Get the value at the given row/column
   * @param row the row
   * @param column the column name
   * @return the value
   */
  public Object getValueAt(int row, String column) {
    ArrayList columnData = (ArrayList)data.get(column);
    // An unknown column name gives a NullPointerException here, and a row at or past the row count
    // gives IndexOutOfBoundsException.
    return (columnData.get(row));
  }

  /** Set the value at the given row/column index.
   * THe column index is assumed to exist
   * @param row the row
   * @param column the column index
   * @param value the new value
   */
  public void setValueAt(int row, int column, Object value) {
    String name = getColumnName(column);
    if (name != null) {
      setValueAt(row, name, value);
    } else System.err.println("No such column index! (set value using name instead)");
  }

  /**
   * Only pads columns and never trims them. Callers pass at least the current row count.
   */
  public void growTo(int rows) {
    ArrayList column;
    Iterator i = data.values().iterator();
    while (i.hasNext()) {
      column = (ArrayList)i.next();
      column.ensureCapacity(rows);
      while (column.size() < rows) {
        column.add(empty);
      }
    }
    rowCount = rows;
  }

  /** Set the value at the row/column
   * If the column does not exist it is created.
   * If the rowidx is greater than the rowcount of the table
   * the table is enlarged to fit the idx
   *
   * @param row the row idx
   * @param column the column name
   * @param value the new value
   */
  public void setValueAt(int row, String column, Object value) {
    ArrayList column_data = (ArrayList)data.get(column);
    if (column_data == null) {
      column_data = addColumn(column);
    }
    if (rowCount <= row) {
      // With 3 rows, setting row 5 grows the table to 6 rows, and rows 3 to 5 are filled with ""
      // before the set.
      growTo(row + 1);
    }
    column_data.set(row, value);
  }

  /** Get the given column (by column index)
   * @param column the column index
   * @return the column
   */
  public ArrayList getColumn(int column) {
    String name = getColumnName(column);
    if (name != null) {
      return (getColumn(name));
    } else return(null);
  }

  /** Get the given column (by column name)
   * @param column the column name
   * @return the column
   */
  public ArrayList getColumn(String column) {
    // Returns the live column, or null for an unknown name.
    ArrayList columnData = (ArrayList)data.get(column);
    return (columnData);
  }

  /** Get the given row as an ArrayList
   * @param row the row
   * @return the row data
   */
  public ArrayList getRow(int row) {
    ArrayList rowData = new ArrayList();
    int cols = getColumnCount();
    for (int i = 0; i < cols; i++) {
      rowData.add(getValueAt(row, i));
    }
    return (rowData);
  }

  /** Set the index table used to create this table
   */
  public void setIndexTable(SnmpTable table) {
    indexTable = table;
  }

  /** Get the index table used to create this table
   */
  public SnmpTable getIndexTable() {
    return (indexTable);
  }

  /** Set the display name of a column
   */
  public void setColumnName(int i, String name) {
    if (name != null) {
      String oldName = getColumnName(i);
      // The column keeps its position and data. Only its key in the map changes.
      ArrayList column = (ArrayList)data.get(oldName);
      columns.set(i, name);
      data.remove(oldName);
      data.put(name, column);
    }
  }

  /** Print the table contents (for debugging purpose!)
   */
  public String print_table() {
    // The output is tab separated, with the row index first on each row.
    StringBuffer sb = new StringBuffer();
    StringBuffer headings = new StringBuffer("\t");
    for (int c = 0; c < getColumnCount(); c++) {
      headings.append(getColumnName(c));
      headings.append("\t");
    }
    sb.append(headings);
    sb.append("\n");
    for (int i = 0; i < getRowCount(); i++) {
      String row = new String();
      row += i + "\t";
      for (int c = 0; c < getColumnCount(); c++) {
        row += getValueAt(i, c);
        row += "\t";
      }
      sb.append(row);
      sb.append("\n");
    }
    return (sb.toString());
  }

}
