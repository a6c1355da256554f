package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;

/**
 * Entry of ScalarStrategy: a fixed OID, from the snmpOID tag's value and optional offset (the
 * instance part). For example, value "sysDescr" and offset "0" give the OID "sysDescr.0".
 */
public class ScalarEntry extends MappingEntry {

    /**
     * @param mbean the bean class name
     * @param attribute the attribute name
     * @param snmpOid the OID without instance part
     * @param offset the instance part, or null for none
     * @param strategy the strategy
     */
    public ScalarEntry(String mbean, String attribute, String snmpOid, String offset,
                       AbstractMappingStrategy strategy) {
        super(attribute, offset == null ? snmpOid : snmpOid + "." + offset, strategy);
    }
}
