package no.dravivio.il.snmp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.il.snmp.strategy.ComplexTableEntry;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

/**
 * The SNMP mapping of an equipment type (the "snmp" config container): one SnmpBeanMapping per
 * bean class, keyed by the class name with its context in front ("&lt;ctx&gt;Class") or the
 * class name alone. Reads, writes, OID look-ups and row operations on a bean are routed to the
 * strategy of the matching entry.
 */
public class SnmpMappingTable extends ConfigContainerImpl {

    /** Name of the operation entry that adds a table row. */
    public static final String ADD_ROW = "addRow";
    /** Name of the operation entry that deletes a table row. */
    public static final String DELETE_ROW = "deleteRow";

    private static Category cat = Category.getInstance("mgt.snmp.SnmpMappingTable");

    private final Map<String, SnmpBeanMapping> beanMappings =
            new LinkedHashMap<String, SnmpBeanMapping>();

    /** Adds (or replaces) the bean mapping under key: the class name, with any context first. */
    public void addBeanMapping(String key, SnmpBeanMapping mapping) {
        mapping.setTable(this);
        beanMappings.put(key, mapping);
    }

    /**
     * Returns the bean mapping stored under key. A key "&lt;ctx&gt;Class" not found falls back to
     * "Class"; a class name not found falls back to the first mapping of that class in any
     * context. Null if there is none.
     */
    public SnmpBeanMapping getBeanMapping(String key) {
        if (key == null) {
            return null;
        }
        SnmpBeanMapping mapping = beanMappings.get(key);
        if (mapping == null && key.startsWith("<") && key.indexOf('>') > 0) {
            mapping = beanMappings.get(key.substring(key.indexOf('>') + 1));
        }
        if (mapping == null && !key.startsWith("<")) {
            Iterator<SnmpBeanMapping> i = beanMappings.values().iterator();
            while (mapping == null && i.hasNext()) {
                SnmpBeanMapping m = i.next();
                if (key.equals(m.getBeanClassname())) {
                    mapping = m;
                }
            }
        }
        return mapping;
    }

    /**
     * Returns the value of attribute of moid read by its strategy, or null when it is not mapped.
     */
    public Object get(MOID moid, String attribute, boolean supressError, SnmpAdapter adapter) {
        MappingEntry entry = findEntry(moid, attribute, supressError);
        if (entry == null) {
            return null;
        }
        return entry.getStrategy().get(moid, attribute, entry, supressError, adapter);
    }

    /**
     * Writes value to attribute of moid through its strategy. timeouts (by OID) go to the adapter
     * as the request context.
     *
     * @throws AttributeOperationException if the attribute is not mapped or the write fails
     */
    public void set(MOID moid, String attribute, SnmpAdapter adapter, Object value,
                    boolean supressError, HashMap<Object, String> timeouts)
            throws AttributeOperationException {
        MappingEntry entry = findEntry(moid, attribute, supressError);
        if (entry == null) {
            throw new AttributeOperationException("No SNMP mapping for attribute " + attribute
                                                  + " of " + moid);
        }
        entry.getStrategy().set(moid, attribute, entry, adapter, value, supressError, timeouts);
    }

    /**
     * Returns the OID to read for attribute of moid, or the value when the attribute is not read
     * from an OID; null when it is not mapped.
     */
    public ValueOrOid getValueOrOid(MOID moid, String attribute, boolean supressError,
                                    SnmpAdapter adapter) {
        MappingEntry entry = findEntry(moid, attribute, supressError);
        if (entry == null) {
            return null;
        }
        return entry.getValueOrOid(moid, attribute, supressError, adapter);
    }

    /**
     * Returns the OID of attribute of moid, or null when it is not mapped or its strategy has no
     * OID.
     */
    public String getOID(MOID moid, String attribute, boolean supressError, SnmpAdapter adapter) {
        MappingEntry entry = findEntry(moid, attribute, supressError);
        if (entry == null) {
            return null;
        }
        try {
            return entry.getStrategy().getOID(moid, attribute, entry, supressError, adapter);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * Returns atts as transformed by the transformer of the bean mapping of classname, or atts
     * unchanged when there is none.
     */
    public AttributeList transform(String classname, AttributeList atts) {
        SnmpBeanMapping mapping = getBeanMapping(classname);
        if (mapping == null || mapping.getTransformer() == null || atts == null) {
            return atts;
        }
        return (AttributeList) mapping.getTransformer().transform(atts);
    }

    /**
     * Adds a row of rowClassname with attributes to the table tableMoid through the "addRow"
     * operation entry of the row class. Returns the MOID of the new row.
     *
     * @throws OperationException if the row class has no addRow mapping
     */
    public MOID addRow(MOID tableMoid, AttributeList attributes, SnmpAdapter adapter,
                       String rowClassname) {
        OperationMappingEntry op = findOperation(tableMoid, rowClassname, ADD_ROW);
        return (MOID) op.getStrategy().invoke(new Object[] {tableMoid, attributes}, adapter, op);
    }

    /**
     * Deletes the row rowMoid through the "deleteRow" operation entry of rowClassname.
     *
     * @throws OperationException if the row class has no deleteRow mapping or the delete fails
     */
    public void deleteRow(MOID rowMoid, SnmpAdapter adapter, String rowClassname) {
        OperationMappingEntry op = findOperation(rowMoid, rowClassname, DELETE_ROW);
        op.getStrategy().invoke(new Object[] {rowMoid}, adapter, op);
    }

    /**
     * Returns the attribute entry whose table rows are of the bean class of rowMapping (a
     * ComplexTableEntry naming that class), or null.
     */
    MappingEntry findContainingAttribute(SnmpBeanMapping rowMapping) {
        Iterator<SnmpBeanMapping> beans = beanMappings.values().iterator();
        while (beans.hasNext()) {
            Iterator<MappingEntry> entries = beans.next().getAttEntries().iterator();
            while (entries.hasNext()) {
                MappingEntry e = entries.next();
                if (e instanceof ComplexTableEntry && rowMapping.getBeanClassname() != null
                    && rowMapping.getBeanClassname().equals(((ComplexTableEntry) e).getClassName())) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * The bean mapping of classname in the context of moid (see getBeanMapping for fallbacks).
     */
    private SnmpBeanMapping findBeanMapping(MOID moid, String classname) {
        String ctx = moid == null ? null : moid.getContext();
        return getBeanMapping(ctx == null ? classname : ctx + classname);
    }

    /**
     * The entry of attribute in the bean mapping of moid; an attribute not found as given is
     * tried with the MOID's context in front.
     */
    private MappingEntry findEntry(MOID moid, String attribute, boolean supressError) {
        SnmpBeanMapping mapping = findBeanMapping(moid, moid.getClassname());
        MappingEntry entry = null;
        if (mapping != null) {
            entry = mapping.getAttributeEntry(attribute);
            String ctx = moid.getContext();
            if (entry == null && ctx != null && ctx.length() > 0) {
                entry = mapping.getAttributeEntry(ctx + attribute);
            }
        }
        if (entry == null && !supressError) {
            cat.warn("No SNMP mapping for " + moid.getContext() + moid.getClassname() + "."
                     + attribute + (mapping == null ? " (no bean mapping)" : ""));
        }
        return entry;
    }

    private OperationMappingEntry findOperation(MOID moid, String classname, String operation) {
        SnmpBeanMapping mapping = findBeanMapping(moid, classname);
        OperationMappingEntry op = mapping == null ? null : mapping.getOperationEntry(operation);
        if (op == null) {
            throw new OperationException("No " + operation + " mapping for " + classname);
        }
        return op;
    }
}
