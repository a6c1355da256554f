/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the alarm
 * status loader of the example enterprise type EXAMPLE_NODE, named in
 * res/config/EXAMPLE_NODE/EXAMPLE_NODE.snmpsig.xml and EXAMPLE_NODE.snmp.xml.
 */
package no.dravivio.stub.equipment;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpTable;

/**
 * Reads the current alarms of an example node from exAlarmTable and maps each row as the node's
 * alarm trap (enterprise 99999, specific type 1) with the same variables.
 */
public class ExampleNodeAlarmStatusLoader extends AlarmStatusLoader {

    /** The equipment type whose trap mapper maps the rows. */
    public static final String EQ_ID = "EXAMPLE_NODE";

    private static final String[] COLUMNS = {
        "exAlarmSeqNo", "exAlarmCode", "exAlarmSeverity", "exAlarmText", "exAlarmUnit"
    };

    /** exTrapSeqNo, exTrapCode, exTrapSeverity, exTrapText, exTrapUnit. */
    private static final String[] TRAP_OIDS = {
        ExampleNodeTrapRefetch.ENTERPRISE + ".3.1", ExampleNodeTrapRefetch.ENTERPRISE + ".3.2",
        ExampleNodeTrapRefetch.ENTERPRISE + ".3.3", ExampleNodeTrapRefetch.ENTERPRISE + ".3.4",
        ExampleNodeTrapRefetch.ENTERPRISE + ".3.5"
    };

    /**
     * The rows as alarms of the node's enterprise, so its mapper maps them. A loader made by class
     * name (AlarmStatusLoaderFactory) gets its type and address here.
     */
    public AxxIterator getCurrentAlarms() {
        if (adapter == null) {
            return super.getCurrentAlarms();
        }
        if (getEqId() == null) {
            setEqId(EQ_ID);
        }
        if (ipAddress == null) {
            ipAddress = adapter.getIp();
        }
        SnmpTable table = new SnmpTable();
        for (int i = 0; i < COLUMNS.length; i++) {
            table.addColumn(COLUMNS[i]);
        }
        return new CurrentTrapIterator(adapter, getAlarmTableOID(), getColumnOrder(),
                                       getTrapOIDs(), ExampleNodeTrapRefetch.ENTERPRISE, table,
                                       getRID());
    }

    protected String getAlarmTableOID() {
        return "exAlarmTable";
    }

    protected String[] getColumnOrder() {
        return COLUMNS.clone();
    }

    protected String[] getTrapOIDs() {
        return TRAP_OIDS.clone();
    }

    public String getEqClassname() {
        return "System";
    }

    protected String getEqOID() {
        return "system";
    }
}
