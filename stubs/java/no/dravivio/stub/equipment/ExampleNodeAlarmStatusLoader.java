/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the alarm
 * status loader of the example enterprise type EXAMPLE_NODE, named in
 * res/config/EXAMPLE_NODE/EXAMPLE_NODE.snmpsig.xml and EXAMPLE_NODE.snmp.xml.
 */
package no.dravivio.stub.equipment;

import java.util.Arrays;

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
        return new CurrentTrapIterator(adapter, getAlarmTableOID(), getColumnOrder(),
                                       getTrapOIDs(), ExampleNodeTrapRefetch.ENTERPRISE,
                                       new SnmpTable(COLUMNS), getRID());
    }

    protected String getAlarmTableOID() {
        return "exAlarmTable";
    }

    protected String[] getColumnOrder() {
        return COLUMNS.clone();
    }

    /** exTrapSeqNo, exTrapCode, exTrapSeverity, exTrapText, exTrapUnit. */
    protected String[] getTrapOIDs() {
        return Arrays.copyOf(ExampleNodeTrapRefetch.TRAP_OIDS, COLUMNS.length);
    }

    public String getEqClassname() {
        return "System";
    }

    protected String getEqOID() {
        return "eqroot";
    }
}
