/*
 * Reads a device's current alarm table over SNMP and turns each row into a notification through a
 * TrapMapper. Subclasses supply the table OID, column order, trap variable OIDs and equipment
 * identity. getCurrentAlarms builds an empty SnmpTable with those columns and hands it to
 * CurrentTrapIterator, which pulls rows in batches, appends them to that table and wraps each row
 * in a synthetic alarm-raised Trap for mapTrap. The mapper is looked up from the "traps"
 * configuration by the equipment id, so an id must be set before rows can be mapped.
 */
package no.dravivio.il.snmp;

import java.util.Calendar;
import java.util.Vector;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

import org.apache.log4j.Category;

public abstract class AlarmStatusLoader {

    /**
     * Resolved by getTrapMapper from the equipment id; stays null until an id is set.
     */
    protected TrapMapper trapMapper = null;
    /**
     * Used as both addresses of every synthetic trap built in createAlarm.
     */
    protected String ipAddress = null;
    protected SnmpAdapter adapter = null;
    protected RID rid = null;
    protected static Category cat = Category.getInstance("il.snmp.AlarmStatusLoader");
    private String eqId;


    public AlarmStatusLoader() {
    }

    public AlarmStatusLoader(SnmpAdapter adapter, RID rid) {
        this();
        if (adapter != null && rid != null) {
            setAdapter(adapter);
            setRID(rid);
            ipAddress = adapter.getIp();
            // Falls back to the RID's id so that the traps still carry an address.
            if (ipAddress == null) {
                cat.warn("SNMPAdaper did no contain ip address, using RID");
                ipAddress = this.rid.getId();
            }

        } else {
            // The fields stay null here, so getCurrentAlarms returns an empty iterator until an
            // adapter is set.
            cat.error("Unable to create AlarmStatusLoader. adapter and/or rid is null");
        }
    }

    /**
     * Combines the subclass's class name and OID with the current RID, which may still be null.
     */
    public MOID getEqMoid() {
        return new MOID(getEqClassname(), getEqOID(), getRID());
    }


    public SnmpAdapter getAdapter() {
        return adapter;
    }


    public void setAdapter(SnmpAdapter adapter) {
        this.adapter = adapter;
    }


    public RID getRID() {
        return rid;
    }


    public void setRID(RID rid) {
        this.rid = rid;
    }


    /**
     * Setting the id also re-resolves the mapper, so a changed id takes effect right away.
     */
    public void setEqId(String eqId) {
        this.eqId = eqId;
        trapMapper = getTrapMapper();
    }

    public String getEqId() {
        return eqId;
    }

    protected TrapMapper getTrapMapper() {
        ConfigManager confmgr = ConfigManager.Default.lookup();
        ConfigTypeManager typemgr = confmgr.getTypeManager("traps");

        String id = getEqId();
        // With no id there is no container key, so the mapper stays null.
        if (id == null) {
            cat.warn("EqId not set. ");
            return null;
        }
        return (TrapMapper) typemgr.getContainer(getEqId(), true);
    }

    protected abstract String getAlarmTableOID();

    protected abstract String[] getColumnOrder();

    protected abstract String[] getTrapOIDs();

    public abstract String getEqClassname();

    protected abstract String getEqOID();

    /**
     * The equipment type is ignored; every call reads the same table.
     */
    public AxxIterator getCurrentAlarms(OID eqtype) {
        return getCurrentAlarms();
    }


    public AxxIterator getCurrentAlarms() {
        if (adapter != null) {
            // The mapper is resolved here if setEqId was never called.
            if (trapMapper == null) {
                trapMapper = getTrapMapper();
            }
            // The table starts empty; the iterator appends each fetched batch to it.
            SnmpTable currentAlarms = new SnmpTable();
            String cols[] = getColumnOrder();
            for (int i = 0; i < cols.length; i++) {
                currentAlarms.addColumn(cols[i]);
            }
            return new CurrentTrapIterator(adapter, this, currentAlarms, getRID());
        } else {
            cat.error("adapter is null, returning empty AlarmNotification array");
        }
        // The iterator has no table, so hasNext is false from the start.
        return new CurrentTrapIterator();
    }

    /**
     * Fetches rows lazily and converts them one by one. snmpTableEmpty marks that the device has
     * no more rows to give.
     */
    protected class CurrentTrapIterator extends AbstractAxxIterator {
        private SnmpTable currentAlarms;
        private String[] trapOids;
        private String enterprise;
        private int rowCount;
        private RID rid;
        private SnmpTableIterator sti;
        private boolean snmpTableEmpty = false;
        /**
         * Index of the next row of currentAlarms to convert. It advances once for each row tried,
         * including rows that fail.
         */
        private int cursor;

        // Empty iterator without a table to read from
        public CurrentTrapIterator() {
            snmpTableEmpty = true;
        }

        /**
         * Takes the table OID, columns and trap OIDs from the loader. A failure is logged and then
         * passed on to the caller.
         */
        public CurrentTrapIterator(SnmpAdapter adapter, AlarmStatusLoader alarmStatusLoader, SnmpTable currentAlarms, RID rID) {
            try {
                this.currentAlarms = currentAlarms;
                this.trapOids = alarmStatusLoader.getTrapOIDs();
                this.rowCount = currentAlarms.getRowCount();
                this.rid = rID;
                sti = adapter.getSnmpTableIterator(alarmStatusLoader.getAlarmTableOID(),
                        alarmStatusLoader.getColumnOrder(), currentAlarms.getRowCount(), null
                );
            } catch (Exception ex) {
                cat.error("TrapIterator problem", ex);
                throw ex;
            }
        }

        /**
         * Same as above, but with explicit values and an enterprise OID that is set on each trap.
         */
        public CurrentTrapIterator(SnmpAdapter adapter, String tableOid, String[] colOrder, String[] trapOids, String enterprise, SnmpTable currentAlarms, RID rID) {
            try {
                this.trapOids = trapOids;
                this.enterprise = enterprise;
                this.currentAlarms = currentAlarms;
                this.rowCount = currentAlarms.getRowCount();
                this.rid = rID;
                sti = adapter.getSnmpTableIterator(tableOid, colOrder, currentAlarms.getRowCount(), null);
            } catch (Exception ex) {
                cat.error("TrapIterator problem", ex);
                throw ex;
            }
        }


        /**
         * Asks for up to n rows. A null batch, or a batch of zero rows, marks the table exhausted
         * and returns null. A short batch shrinks n and also marks the table exhausted. For
         * example, asking for 10 and getting 4 converts 4 rows and sets snmpTableEmpty.
         */
        public Object[] next_n(int n) {
            if (hasNext()) {

                SnmpTable newEntries = sti.next_n_table(n);
                if (newEntries == null) {
                    snmpTableEmpty = true;
                    return null;
                } else if (newEntries.getRowCount() < n) {
                    n = newEntries.getRowCount();
                    snmpTableEmpty = true;
                    if (newEntries.getRowCount() == 0) {
                        return null;
                    }
                }

                // New rows go after those already held, so the row indices stay stable for the
                // cursor.
                int startRow = currentAlarms.getRowCount();
                currentAlarms.growTo(currentAlarms.getRowCount() + newEntries.getRowCount());
                for (int i = 0; i < newEntries.getRowCount(); i++) {
                    for (int j = 0; j < newEntries.getColumnCount(); j++) {
                        Object value = newEntries.getValueAt(i, j);
                        currentAlarms.setValueAt(startRow + i, j, value);
                    }
                }

                // Rows whose mapping yields null or throws are left out, so the result can be
                // shorter than n.
                Vector v = new Vector<Notification>(n);
                for (int i = 0; i < n; i++) {
                    if (cat.isDebugEnabled()) {
                        cat.debug("Creating alarm from row " + cursor);
                    }
                    Object[] tableRow = currentAlarms.getRow(cursor).toArray();
                    try {
                        Notification alarm = createAlarm(tableRow, rid);
                        if (alarm != null) {
                            v.add(alarm);
                        }
                    } catch (RuntimeException e) {
                        cat.error("createAlarm throws exception", e);
                    }
                    cursor++;
                }
                // Releases the table once nothing is left, which makes hasNext false.
                if (!hasNext()) {
                    close();
                }
                Object[] retval = new Object[v.size()];
                for (int i = 0; i < v.size(); i++) {
                    retval[i] = v.get(i);
                }
                return (retval);
            }
            return null;
        }


        /**
         * Until the device runs out of rows this always reports more. After that, it reports more
         * only while the table is held and the cursor is below rowCount.
         */
        public boolean hasNext() {
            if (snmpTableEmpty) {
                return (currentAlarms != null && cursor < rowCount);
            }
            return true;
        }


        /**
         * -1 stands for an unknown size, since rows arrive on demand.
         */
        public int size() {
            return -1;
        }


        public void close() {
            currentAlarms = null;
            cursor = 0;
            rowCount = 0;
        }


        /**
         * Builds an enterprise-specific alarm-raised trap that pairs the trap OIDs with the row
         * values, stamped with the current time, port 161 and a fixed identifier, and lets the
         * loader's mapper decide the notification.
         */
        public Notification createAlarm(Object[] alarmValues, RID rid) {
            Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, SnmpConstants.TRAP_ALARM_RAISED, ipAddress, ipAddress, trapOids, alarmValues, Calendar.getInstance().getTime(), 161, "UNIQUEID!");
            if (enterprise != null) {
                trap.setEnterprise(enterprise);
            }
            return trapMapper.mapTrap(trap, rid);
        }

    }

}
