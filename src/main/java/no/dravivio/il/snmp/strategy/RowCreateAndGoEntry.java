package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.OperationMappingStrategy;
import no.dravivio.mgt.AttributeList;

/**
 * Entry of RowCreateAndGoStrategy: the RowStatus column and value that create a row, whether the
 * index attributes are also written as columns, and the hidden attributes added to every new row.
 */
public class RowCreateAndGoEntry extends OperationMappingEntry {

    private String rowStatusOid;
    private Integer createValue;
    private boolean sendIndices;
    private String[] indices;
    private AttributeList hiddenAttributes;

    /**
     * @param strategy the strategy
     * @param rowStatusOid the RowStatus column OID
     * @param createValue the RowStatus value that creates the row (createAndGo is 4)
     * @param sendIndices true to write the index attributes as columns too
     */
    public RowCreateAndGoEntry(OperationMappingStrategy strategy, String rowStatusOid,
                               Integer createValue, boolean sendIndices) {
        super(strategy);
        this.rowStatusOid = rowStatusOid;
        this.createValue = createValue;
        this.sendIndices = sendIndices;
    }

    /** Returns the RowStatus column OID. */
    public String getRowStatusOid() {
        return rowStatusOid;
    }

    /** Returns the RowStatus value that creates the row. */
    public Integer getRowStatusCreateValue() {
        return createValue;
    }

    /** Tells whether the index attributes are written as columns too. */
    public boolean isSendingIndices() {
        return sendIndices;
    }

    /** Returns the index attribute names in row index order, or null until set. */
    public String[] getIndices() {
        return indices;
    }

    /** Sets the index attribute names in row index order. */
    public void setIndices(String[] indices) {
        this.indices = indices;
    }

    /** Returns the attributes added to every new row, or null. */
    public AttributeList getHiddenAttributes() {
        return hiddenAttributes;
    }

    /** Sets the attributes added to every new row. */
    public void setHiddenAttributes(AttributeList hiddenAttributes) {
        this.hiddenAttributes = hiddenAttributes;
    }
}
