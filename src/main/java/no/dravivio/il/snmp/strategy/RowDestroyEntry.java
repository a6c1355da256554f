package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.OperationMappingStrategy;

/**
 * Entry of RowDestroyStrategy: the RowStatus column and the value that deletes a row.
 */
public class RowDestroyEntry extends OperationMappingEntry {

    private String rowStatusOid;
    private Integer destroyValue;

    /**
     * @param strategy the strategy
     * @param rowStatusOid the RowStatus column OID
     * @param destroyValue the RowStatus value that deletes the row (destroy is 6)
     */
    public RowDestroyEntry(OperationMappingStrategy strategy, String rowStatusOid,
                           Integer destroyValue) {
        super(strategy);
        this.rowStatusOid = rowStatusOid;
        this.destroyValue = destroyValue;
    }

    /** Returns the RowStatus column OID. */
    public String getRowStatusOid() {
        return rowStatusOid;
    }

    /** Returns the RowStatus value that deletes the row. */
    public Integer getRowStatusDestroyValue() {
        return destroyValue;
    }
}
