package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;

/**
 * Entry of IndexStrategy: a column OID whose instance part is the row index of the bean (the part
 * of its object id after ':'), rewritten by the mappers of an oidFormat if there is one.
 */
public class IndexEntry extends MappingEntry {

    private IndexMapper[] mappers;
    private int rowIndex = -1;
    private String[] additionalOids;

    /**
     * @param attribute the attribute name
     * @param snmpOid the column OID
     * @param mappers the mappers of the oidFormat, or null
     * @param strategy the strategy
     */
    public IndexEntry(String attribute, String snmpOid, IndexMapper[] mappers,
                      AbstractMappingStrategy strategy) {
        super(attribute, snmpOid, strategy);
        this.mappers = mappers;
    }

    /** Returns the mappers of the oidFormat, or null. */
    public IndexMapper[] getMappers() {
        return mappers;
    }

    /**
     * Returns the position of the attribute in the row index (the index tag of snmpOID), or -1 if
     * the attribute is not part of the index.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /** Sets the position of the attribute in the row index. */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /** Sets the extra OIDs (the snmpOID tag's value1, value2, ...). */
    public void setAdditionalOids(String[] additionalOids) {
        this.additionalOids = additionalOids;
    }
}
