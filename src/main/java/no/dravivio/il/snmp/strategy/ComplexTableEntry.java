package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.ValueOrOid;
import no.dravivio.mgt.MOID;

/**
 * Entry of ComplexTableStrategy: an attribute whose value is a table bean with one row bean of
 * class className per row of the SNMP table snmpOid.
 */
public class ComplexTableEntry extends MappingEntry {

    private String oidName;
    private String className;
    private boolean parentIndex;

    /**
     * @param mbean the bean class name
     * @param attribute the attribute name
     * @param snmpOid the table OID
     * @param oidName the name of the table in the object ids of created rows, or null to use
     *        snmpOid
     * @param className the class of the row beans
     * @param parentIndex true if the rows are those under the index of the owning bean
     * @param strategy the strategy
     */
    public ComplexTableEntry(String mbean, String attribute, String snmpOid, String oidName,
                             String className, boolean parentIndex,
                             AbstractMappingStrategy strategy) {
        super(attribute, snmpOid, strategy);
        this.oidName = oidName;
        this.className = className;
        this.parentIndex = parentIndex;
    }

    /** Returns the class of the row beans. */
    public String getClassName() {
        return className;
    }

    /** Tells whether the rows are those under the index of the owning bean. */
    public boolean hasParentIndex() {
        return parentIndex;
    }

    /**
     * Returns the part of a row's object id before ':' that names the table: oidName if set,
     * else the table OID.
     */
    public String getOidPrefix() {
        return oidName != null ? oidName : getSnmpOid();
    }

    /**
     * The value of the attribute is the table bean the strategy makes, never the table OID, so
     * the value is always got.
     */
    public ValueOrOid getValueOrOid(MOID moid, String attribute, boolean supressError,
                                    SnmpAdapter adapter) {
        Object value = getStrategy().get(moid, attribute, this, supressError, adapter);
        return new ValueOrOid(ValueOrOid.VALUE, value);
    }
}
