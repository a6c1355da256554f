package no.dravivio.il.snmp;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import no.dravivio.il.snmp.strategy.IndexEntry;

import org.apache.commons.collections.Transformer;

/**
 * The SNMP mapping of one bean class: its table (entry) OID, the mapping entry of each attribute
 * in config order, the entries of its operations (such as addRow and deleteRow) and a few
 * settings.
 */
public class SnmpBeanMapping {

    private final String beanClassname;
    private String oid;
    private long delayAfterSet = 0;
    private int numberOfIndexes = -1;
    private final Map<String, MappingEntry> attEntries = new LinkedHashMap<String, MappingEntry>();
    private final Map<String, OperationMappingEntry> opEntries =
            new HashMap<String, OperationMappingEntry>();
    private Transformer transformer;
    private SnmpMappingTable table;

    /**
     * @param beanClassname the class name of the mapped bean
     */
    public SnmpBeanMapping(String beanClassname) {
        this.beanClassname = beanClassname;
    }

    public String getBeanClassname() {
        return beanClassname;
    }

    /** Returns the table or entry OID of the bean (such as "ifEntry"), or null for scalars. */
    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    /** Returns the time (ms) to wait after a set on the bean, 0 by default. */
    public long getDelayAfterSet() {
        return delayAfterSet;
    }

    public void setDelayAfterSet(long delayAfterSet) {
        this.delayAfterSet = delayAfterSet;
    }

    /**
     * Returns the number of dot-separated parts of a row index. Unless set, it is the number of
     * distinct row indexes of the IndexEntries (row index -1 is no index).
     */
    public int getNumberOfIndexes() {
        if (numberOfIndexes >= 0) {
            return numberOfIndexes;
        }
        Set<Integer> idx = new HashSet<Integer>();
        Iterator<MappingEntry> i = attEntries.values().iterator();
        while (i.hasNext()) {
            MappingEntry e = i.next();
            if (e instanceof IndexEntry && ((IndexEntry) e).getRowIndex() != -1) {
                idx.add(Integer.valueOf(((IndexEntry) e).getRowIndex()));
            }
        }
        return idx.size();
    }

    public void setNumberOfIndexes(int numberOfIndexes) {
        this.numberOfIndexes = numberOfIndexes;
    }

    /** Returns the attribute entries in the order they were added. */
    public Collection<MappingEntry> getAttEntries() {
        return attEntries.values();
    }

    /** Returns the entry of attribute, or null. */
    public MappingEntry getAttributeEntry(String attribute) {
        return attEntries.get(attribute);
    }

    /** Adds (or replaces) the entry of its attribute. */
    public void addAttributeEntry(MappingEntry entry) {
        attEntries.put(entry.getAttribute(), entry);
    }

    /** Returns the entry of the operation, or null. */
    public OperationMappingEntry getOperationEntry(String operation) {
        return opEntries.get(operation);
    }

    /** Adds (or replaces) the entry of its operation and makes this its bean mapping. */
    public void addOperationEntry(OperationMappingEntry entry) {
        entry.setBeanMapping(this);
        opEntries.put(entry.getOperationName(), entry);
    }

    /**
     * Returns the attribute (of another bean) whose table holds the rows of this bean, found in
     * the mapping table this mapping belongs to, or null.
     */
    public MappingEntry getContainingAttribute() {
        return table == null ? null : table.findContainingAttribute(this);
    }

    /** Returns the transformer applied to attribute lists before a set or row add, or null. */
    public Transformer getTransformer() {
        return transformer;
    }

    /**
     * Sets the transformer that turns an AttributeList into the AttributeList to write (it may
     * expand one attribute into several).
     */
    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    void setTable(SnmpMappingTable table) {
        this.table = table;
    }

    public String toString() {
        return "SnmpBeanMapping[" + beanClassname + ", oid=" + oid + ", atts=" + attEntries.keySet()
               + ", ops=" + opEntries.keySet() + "]";
    }
}
