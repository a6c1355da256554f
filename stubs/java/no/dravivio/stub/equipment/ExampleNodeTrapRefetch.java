/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the trap
 * refetcher of the example enterprise type EXAMPLE_NODE, the strategy of the Alarms bean's
 * Refetch attribute in res/config/EXAMPLE_NODE/EXAMPLE_NODE.snmp.xml.
 */
package no.dravivio.stub.equipment;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.MOID;

/**
 * Refetches lost traps of an example node from its trap log (exTrapLogTable, bean class TrapLog,
 * LastTrapNumber exTrapLogLast) and rebuilds them with the trap variables the node sends.
 */
public class ExampleNodeTrapRefetch extends TrapRefetch {

    /** The node's trap enterprise. */
    public static final String ENTERPRISE = "1.3.6.1.4.1.99999";

    /** The trap log columns read, in the order of TRAP_OIDS; AlarmType is the specific type. */
    private static final String[] LOG_ATTRIBUTES = {
        "SeqNo", "Code", "Severity", "Text", "Unit", ATTR_ALARMTYPE
    };

    /**
     * The trap variables the log columns become: exTrapSeqNo, exTrapCode, exTrapSeverity,
     * exTrapText, exTrapUnit, and the log's exLogType (the mapper ignores it). The alarm status
     * loader and the trap history map their rows to these too.
     */
    static final String[] TRAP_OIDS = {
        ENTERPRISE + ".3.1", ENTERPRISE + ".3.2", ENTERPRISE + ".3.3", ENTERPRISE + ".3.4",
        ENTERPRISE + ".3.5", ENTERPRISE + ".1.4.2.1.6"
    };

    /** A new refetcher for the syncer that reads the attribute: each gets its own parameters. */
    public Object get(MOID mbean, String attribute, MappingEntry entry, boolean supressError,
                      SnmpAdapter adapter) {
        return new ExampleNodeTrapRefetch();
    }

    /** Returns "TrapLog". */
    public String getTrapLogClass() {
        return "TrapLog";
    }

    /** Returns the node's enterprise. */
    public String getTrapEnterprise() {
        return ENTERPRISE;
    }

    /** Returns the trap variables, in the order of getTrapLogAttributes. */
    public String[] getTrapOids() {
        return TRAP_OIDS.clone();
    }

    /** Returns the trap log columns read for one trap. */
    public String[] getTrapLogAttributes() {
        return LOG_ATTRIBUTES.clone();
    }
}
