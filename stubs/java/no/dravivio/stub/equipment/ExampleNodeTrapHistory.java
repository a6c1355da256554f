/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the alarm
 * history of the example enterprise type EXAMPLE_NODE, the strategy of the Alarms bean's
 * AlarmHistory attribute in res/config/EXAMPLE_NODE/EXAMPLE_NODE.snmp.xml.
 */
package no.dravivio.stub.equipment;

import no.dravivio.il.snmp.BaseTrapHistory;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.MOID;

/**
 * The alarms and events of an example node's trap log (exTrapLogTable), each row mapped as the
 * trap it logs (specific type exLogType) of the node's enterprise.
 */
public class ExampleNodeTrapHistory extends BaseTrapHistory {

    private static final String[] COLUMNS = {
        "exLogSeqNo", "exLogCode", "exLogSeverity", "exLogText", "exLogUnit", "exLogType"
    };

    /** The log's rows as notifications of the node's enterprise, so its mapper maps them. */
    public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError,
                      SnmpAdapter adapter) {
        return new TrapIterator(adapter, new SnmpTable(COLUMNS), getAlarmTypeOID(), getTableOIDName(),
                                ExampleNodeTrapRefetch.ENTERPRISE, getColumnOrder(), getTrapOids(),
                                moid.getResourceId());
    }

    public String getTableOIDName() {
        return "exTrapLogTable";
    }

    public String[] getColumnOrder() {
        return COLUMNS.clone();
    }

    public String[] getTrapOids() {
        return ExampleNodeTrapRefetch.TRAP_OIDS.clone();
    }

    public String getAlarmTypeOID() {
        return "exLogType";
    }

    public String getEqId() {
        return ExampleNodeAlarmStatusLoader.EQ_ID;
    }
}
