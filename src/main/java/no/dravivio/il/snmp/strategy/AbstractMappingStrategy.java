package no.dravivio.il.snmp.strategy;

import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Base of the attribute mapping strategies. The mapping table makes one strategy per configured
 * class (by its no-argument constructor), lets it build the MappingEntry of each attribute from
 * the config, and hands reads, writes and OID look-ups of the attribute to it.
 */
public abstract class AbstractMappingStrategy {

    /**
     * Builds the entry of an attribute from its config.
     *
     * @param mbean the bean class name
     * @param attribute the attribute name
     * @param fields the config of the attribute: tag name to a map of the tag's attributes, e.g.
     *        "snmpOID" to {value=sysDescr, offset=0}
     * @return the entry, or null if the config is incomplete
     */
    public abstract MappingEntry createEntry(String mbean, String attribute, Map fields);

    /**
     * Returns the SNMP OID the attribute of mbean is read from, or null if it has none.
     */
    public abstract String getOID(MOID mbean, String attribute, MappingEntry entry,
                                  boolean supressError, SnmpAdapter adapter);

    /**
     * Returns the value of the attribute of moid.
     */
    public abstract Object get(MOID moid, String attribute, MappingEntry entry,
                               boolean supressError, SnmpAdapter adapter);

    /**
     * Writes the attribute of moid.
     *
     * @param context passed on to the adapter
     */
    public abstract void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter,
                             Object value, boolean supressError, Object context)
            throws AttributeOperationException;
}
