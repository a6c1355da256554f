package no.dravivio.il.snmp;

import no.dravivio.il.snmp.strategy.AbstractMappingStrategy;
import no.dravivio.mgt.MOID;

/**
 * The mapping of one attribute of a bean to SNMP: the attribute name and the strategy that reads
 * and writes it. Strategies that need more (OIDs, indexes, classes) use subclasses.
 */
public class MappingEntry {

    private String attribute;
    private AbstractMappingStrategy strategy;
    private String snmpOid;
    private String context;
    private String timeout;

    /**
     * @param attribute the attribute name
     * @param strategy  the strategy serving the attribute
     */
    public MappingEntry(String attribute, AbstractMappingStrategy strategy) {
        this.attribute = attribute;
        this.strategy = strategy;
    }

    /**
     * @param attribute the attribute name
     * @param snmpOid   the configured SNMP OID of the attribute
     * @param strategy  the strategy serving the attribute
     */
    public MappingEntry(String attribute, String snmpOid, AbstractMappingStrategy strategy) {
        this(attribute, strategy);
        this.snmpOid = snmpOid;
    }

    public String getAttribute() {
        return attribute;
    }

    public AbstractMappingStrategy getStrategy() {
        return strategy;
    }

    /** Returns the configured SNMP OID, or null when the attribute is not read from an OID. */
    public String getSnmpOid() {
        return snmpOid;
    }

    /** Returns the OID context (prefix) of the entry, or null. */
    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /** Returns the request timeout configured for the attribute, or null. */
    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    /**
     * Resolves the attribute for moid: an entry with a configured OID gives the OID the strategy
     * builds for moid (ValueOrOid.OID); any other entry, or a strategy giving no OID, gives the
     * value the strategy gets (ValueOrOid.VALUE).
     */
    public ValueOrOid getValueOrOid(MOID moid, String attribute, boolean supressError,
                                    SnmpAdapter adapter) {
        if (getSnmpOid() != null) {
            String oid = strategy.getOID(moid, attribute, this, supressError, adapter);
            if (oid != null) {
                return new ValueOrOid(ValueOrOid.OID, oid);
            }
        }
        Object value = strategy.get(moid, attribute, this, supressError, adapter);
        return new ValueOrOid(ValueOrOid.VALUE, value);
    }

    public String toString() {
        return getClass().getName() + "[" + attribute + ", oid=" + getSnmpOid() + "]";
    }
}
