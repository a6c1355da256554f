package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.il.snmp.strategy.AbstractMappingStrategy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

import org.apache.log4j.Category;

/**
 * Read-only mapping strategy that exposes alarm history as an iterator of notifications.
 * Subclasses supply the table OID name, column order, trap OIDs, alarm type column and equipment
 * id.
 */
public abstract class BaseTrapHistory extends AbstractMappingStrategy {
    private static Category cat = Category.getInstance("mgt.snmp.BaseTrapHistory");
    /**
     * Set by each iterator constructor from the "traps" config type, keyed by getEqId(). It is a
     * field of the outer instance, so the most recently built iterator decides the mapper for all
     * of them.
     */
    protected TrapMapper trapMapper;

    /** 
     * Not supported.
     **/
    public String getOID(MOID mbean, String attribute,
        MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
        throw new UnsupportedOperationException(
            "Method getOID() not  implemented.");
    }

    /**
     * The mbean name and the fields are ignored; the entry only carries the attribute and this
     * strategy.
     */
    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        return new MappingEntry(attribute, this);
    }

    /** Keys after which to search.  */
    public abstract String getTableOIDName();

    /** Returns the column order.  */
    public abstract String[] getColumnOrder();

    /** Returns the trap Oids.  */
    public abstract String[] getTrapOids();

    /** Returns the alarm type OID.  */
    public abstract String getAlarmTypeOID();

    /** Returns the EQ ID.  */
    public abstract String getEqId();

    /** 
     * Creates an iterator for the configured alarm table.
     **/
    public Object get(MOID moid, String attribute,
        MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
        // Starts with the column headers only; rows are appended by TrapIterator.next_n as they
        // are fetched.
        SnmpTable currentAlarms = new SnmpTable();

        String[] cols = getColumnOrder();

        for (int i = 0; i < cols.length; i++) {
            currentAlarms.addColumn(cols[i]);
        }

        // A null enterprise keeps the enterprise carried by each trap.
        return new TrapIterator(adapter, currentAlarms, getAlarmTypeOID(),
            getTableOIDName(), null, getColumnOrder(), getTrapOids(),
            moid.getResourceId());
    }

    /** No set operation possible.  */
    public void set(MOID moid, String attribute,
        MappingEntry entry, SnmpAdapter adapter, Object value,
        boolean supressError, Object context) {
        throw new UnsupportedOperationException("Method set() not implemented.");
    }

    /**
     * If true, no alarm with this alarm type will be sent up.
     **/
    public boolean isSkipAlarmType() {
        // Default true, so TrapIterator.createAlarm and BulkTrapIterator.next_n drop rows with
        // alarm type 4.
        return true;
    }


    /** Handles a list of SNMP traps. Maps traps to alarms. */
    protected class TrapIterator extends AbstractAxxIterator {
        /** Local storage of alarm table. */
        private SnmpTable currentAlarms;

        /** Maintains current postion in alarm table. */
        private int cursor = 0;

        /** Number of initial rows */
        private int rowCount = 0;

        /** Which resources that sent the alarm. */
        private RID rid;

        /** True if all alarms in the snmpTable has been used up. */
        private boolean snmpTableEmpty = false;

        /** Store IP address of received SNMP message. */
        public String ipAddress;
        private SnmpTableIterator sti;

        /** OID of the severity field of the alarm. All other fields will become dig params. */
        private String alarmTypeOid = null;

        /** OID name of the MIB table. */
        private String tableOidName = null;

        /** OIDs of the table columns. */
        private String[] columnOrder = null;

        
        protected String enterpriseOid = null;
        
        /** OIDs of the table columns. */
        protected String[] trapOids;

        /**
         * Creates an iterator that produces alarms from the SNMP Trap.
         *
         * @param   adapter         the SnmpAdapter. Record relevant data
         *                          of the node the TRAP is received from.
         * @param   table           SnmpTable with the received TRAP.
         * @param   alarmTypeOid    the OID to the field of the alarm table
         *                          with the severity value of the alarm.
         * @param   trapTableOid    the OID of the table containing the resultset of the trap.
         * @param   alarmEnterprise if null, the OID of the enterprise stated
         *                          at the TRAP will be used. Otherwise this
         *                          enterprise OID will be used.
         * @param   columnOids      Array of OIDs of columns of the column table.
         * @param   trapOids        OIDs of the trap values.
         * @param   rid             MOID part of Alarm.
         */
        public TrapIterator(SnmpAdapter adapter, SnmpTable table,
            String alarmTypeOid, String trapTableOid, String alarmEnterprise,
            String[] columnOids, String[] trapOids, RID rid) {
            // A failure here is logged and thrown on, so no iterator without a table source is
            // handed out.
            try {
                ConfigManager confmgr = ConfigManager.Default.lookup();
                ConfigTypeManager typemgr = confmgr.getTypeManager("traps");
                trapMapper = (TrapMapper) typemgr.getContainer(getEqId(), true);
                this.rid = rid;

                // Create a local alarmStore as soon as possible for immediate filling.
                currentAlarms = table;

                // Get IP address of host that send trap.
                ipAddress = adapter.getIp();

                if (ipAddress == null) {
                    cat.error("SNMPAdapter did not contain ip address!");
                }

                this.alarmTypeOid = alarmTypeOid;
                this.tableOidName = trapTableOid;
                this.enterpriseOid = alarmEnterprise;
                this.columnOrder = columnOids;
                this.trapOids = trapOids;

                // Row count of the table as passed in. Once the source is drained, hasNext
                // compares the cursor with this value.
                rowCount = currentAlarms.getRowCount();

                if (cat.isDebugEnabled()) {
                    cat.debug("number of history alarm received:" + rowCount);
                }

                // Fetch the SNMP table rows in chunks.
                sti = adapter.getSnmpTableIterator(tableOidName, columnOrder,
                        rowCount, null);
            } catch (Exception ex) {
                cat.error("TrapIterator problem", ex);
                throw ex;
            }
        }


        /**
         * Returns the next n number of alarms in the iterator.
         *
         * @param   n           number of alarms
         */
        public Object[] next_n(int n) {
            // Pulls up to n rows from sti and appends them to currentAlarms. It then turns n rows,
            // starting at cursor, into alarms. Each call appends at least as many rows as it
            // consumes, so cursor + n never passes the table size. The result can be shorter than
            // n because skipped or failed rows yield nothing.
            if (hasNext()) {
                // If we have no values, obtain them.
                SnmpTable newEntries = sti.next_n_table(n);

                // A null chunk marks the end of the source; from then on hasNext depends only on
                // cursor and rowCount.
                if (newEntries == null) {
                    snmpTableEmpty = true;

                    return null;
                }

                // Make sure to not read more rows than stored in table.
                if (newEntries.getRowCount() < n) {
                    // A short chunk means the source is exhausted. n is clipped so that no more
                    // rows are consumed than were fetched.
                    n = newEntries.getRowCount();
                    snmpTableEmpty = true;

                    if (newEntries.getRowCount() == 0) {
                        return null;
                    }
                }

                // New rows go after the existing ones. Rows are consumed in table order from
                // cursor, so rows already in the table are turned into alarms before the ones just
                // fetched.
                int startRow = currentAlarms.getRowCount();

                // Make room for the new alarms. Resize the internal table.
                currentAlarms.growTo(currentAlarms.getRowCount() +
                    newEntries.getRowCount());

                // Fill the table.
                for (int i = 0; i < newEntries.getRowCount(); i++) {
                    for (int j = 0; j < newEntries.getColumnCount(); j++) {
                        Object value = newEntries.getValueAt(i, j);

                        if (cat.isDebugEnabled() && (j == 7)) {
                            cat.debug("Setting " + value +
                                " at position " + (startRow + i) +
                                " in the table!!!!");
                        }

                        currentAlarms.setValueAt(startRow + i, j, value);
                    }
                }

                Vector v = new Vector(n);

                for (int i = 0; i < n; i++) {
                    if (cat.isDebugEnabled()) {
                        cat.debug("Creating alarm from row " + cursor);
                    }

                    // Create an alarm from the current table row.
                    Object[] tableRow = currentAlarms.getRow(cursor).toArray();

                    // Be extremely careful... Some fields in the table will not be filled with values.
                    Object o = null;

                    // A missing or non-Integer alarm type, or a mapping failure, is logged and
                    // skips only this row. cursor still advances, so the row is not retried.
                    try {
                        o = currentAlarms.getValueAt(cursor, alarmTypeOid);

                        Integer alarmType = (Integer) o;
                        Notification alarm = createAlarm(alarmType.intValue(),
                                tableRow, rid);

                        if (alarm != null) {
                            v.add(alarm);
                        }
                    } catch (RuntimeException e) {
                        cat.error("TrapIteraor exception for alarmType:" + o, e);
                    }

                    cursor++;
                }

                // Closing is only reached after the source is drained. After close, hasNext
                // returns false because currentAlarms is null.
                if (!hasNext()) {
                    close();
                }

                Object[] retval = new Object[v.size()];

                for (int i = 0; i < v.size(); i++) {
                    retval[i] = v.get(i);
                }

                return retval;
            }

            return null;
        }

        /**
         * Returns true if there are more alarms in the iterator.
         */
        public boolean hasNext() {
            // Until the source reports a short or null chunk this is always true, so next_n may
            // still return null. Afterwards it is true only while cursor is below the row count
            // taken at construction, not the rows appended since.
            if (snmpTableEmpty) {
                return (currentAlarms != null) && (cursor < rowCount);
            } else {
                return true;
            }
        }

        /**
         * Returns -1, the number of alarms is not known in advance.
         */
        public int size() {
            return -1;
        }

        /**
         * Release all resources allocated to this AlarmIterator.
         * Is not used after object is closed.
         */
        public void close() {
            // Drops the table and resets both counters. hasNext only reports false after this once
            // the source has been marked drained.
            currentAlarms = null;
            cursor = 0;
            rowCount = 0;
        }

        /**
         * Creates an alarm.
         *
         * @param alarmType         int value for alarm severity.
         * @param alarmValues       values of the alarm table row.
         *
         * @return Alarm, or null if alarm type 4 is skipped.
         */
        protected Notification createAlarm(int alarmType, Object[] alarmValues,
            RID rid) {
            if (isSkipAlarmType() && (alarmType == 4)) {
                return null;
            }

            // The same ipAddress is given for both address arguments. The timestamp is the time of
            // mapping, not of the original trap.
            Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, alarmType,
                    ipAddress, ipAddress, trapOids, alarmValues,
                    Calendar.getInstance().getTime(),
                    161,
                    "UNIQUEID!");

            if (enterpriseOid != null) {
                trap.setEnterprise(enterpriseOid);
            }

            // May return null (NoOpTrapMapper always does); next_n drops null alarms.
            return trapMapper.mapTrap(trap, rid);
        }
    }

    /** Handles a list of SNMP traps. Maps traps to alarms. */
    protected class BulkTrapIterator extends AbstractAxxIterator {
        /** Which resources that sent the alarm.  */
        private RID rid;

        /** Store host name or IP address of received SNMP message.  */
        private String ipAddress;

        /** List of alarm lists from node.  */
        private Iterator alarmTableIterator;

        /** OID of the enterprise that has sent this alarm.  */
        private String enterpriseOid = null;

        /** OIDs of the table columns.  */
        private String[] trapOids = null;

        /**
         * Creates an iterator that produces alarms from the SNMP data.
         *
         * @param   ipAddress       hostname or IP address of the originating node
         * @param   alarmTable      ArrayList of alarm values
         * @param   alarmEnterprise if null, the OID of the enterprise stated
         *                          at the TRAP will be used. Otherwise this
         *                          enterprise OID will be used.
         * @param   trapOids        Array of OIDs of columns of the column table.
         * @param   rid             MOID part of Alarm.
         */
        public BulkTrapIterator(String ipAddress, ArrayList alarmTable,
            String alarmEnterprise, String[] trapOids, RID rid) {
            try {
                ConfigManager confmgr = ConfigManager.Default.lookup();
                ConfigTypeManager typemgr = confmgr.getTypeManager("traps");
                trapMapper = (TrapMapper) typemgr.getContainer(getEqId(), true);
                this.rid = rid;

                // A null alarmTable throws here and is only logged. alarmTableIterator then stays
                // null and hasNext is false.
                alarmTableIterator = alarmTable.iterator();

                // Get IP address of host that send trap.
                this.ipAddress = ipAddress;

                if (this.ipAddress == null) {
                    cat.error("No ip address specified!");
                }

                this.enterpriseOid = alarmEnterprise;
                this.trapOids = trapOids;
            } catch (Exception ex) {
                cat.error("TrapIterator problem", ex);
            }
        }

        /**
         * Afterwards hasNext is always false.
         */
        public void close() {
            alarmTableIterator = null;
        }

        /** Returns true if there are more alarms in the iterator  */
        public boolean hasNext() {
            if (alarmTableIterator != null) {
                return alarmTableIterator.hasNext();
            } else {
                return false;
            }
        }

        /**
         * Returns the next n number of alarms in the iterator.
         *
         * @param   n           number of alarms
         */
        public Object[] next_n(int n) {
            // Each row is an Object[] whose last element is the Integer alarm type. The whole row,
            // type included, becomes the trap values.
            ArrayList holder = new ArrayList();
            int pos = 0;

            // Type 4 rows skipped by isSkipAlarmType do not count toward n. The loop ends after n
            // alarms or at the end of the list; n <= 0 yields an empty array.
            while ((pos < n) && hasNext()) {
                // Rows with alarm type 4 are filtered out unless isSkipAlarmType is false.
                Object[] row = (Object[]) alarmTableIterator.next();

                // Alarm type is the last element in the array.
                Integer alarmType = (Integer) row[row.length - 1];

                if (!isSkipAlarmType() || alarmType.intValue() != 4) {
                    // A null from createAlarm is still added, so the returned array can hold null
                    // entries.
                    holder.add(createAlarm(alarmType.intValue(), row, rid));
                    pos++;
                }
            }

            Object[] retval = new Object[holder.size()];
            holder.toArray(retval);

            return retval;
        }

        /** Returns -1, the size is not known. */
        public int size() {
            return -1;
        }

        /**
         * Creates an alarm.
         * @param alarmType         int value for alarm severity.
         * @param alarmValues       values of the alarm row.
         *
         * @return Alarm, or null if alarm type 4 is skipped.
         */
        private Notification createAlarm(int alarmType, Object[] alarmValues,
            RID rid) {
            if (isSkipAlarmType() && (alarmType == 4)) {
                return null;
            }

            Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, alarmType,
                    ipAddress, ipAddress, trapOids, alarmValues,
                    Calendar.getInstance().getTime(),
                    161,
                    "UNIQUEID!");

            if (enterpriseOid != null) {
                trap.setEnterprise(enterpriseOid);
            }

            return trapMapper.mapTrap(trap, rid);
        }
    }
}
