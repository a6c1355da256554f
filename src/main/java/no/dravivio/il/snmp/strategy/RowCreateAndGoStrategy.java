package no.dravivio.il.snmp.strategy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import no.dravivio.common.val.AxxString;
import no.dravivio.common.val.AxxValue;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.OperationMappingStrategy;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

/**
 * CreateAndGo strategy for adding row in table using snmp mapping<p>
 */
public class RowCreateAndGoStrategy implements OperationMappingStrategy {

    /**
     * The category name is used as given when configuring log4j.
     */
    private static Category cat = Category.getInstance("il.snmp.RowCreateAndGoStrategy");

    /**
     * Creates a new instance using Create And Go strategy
     */
    public RowCreateAndGoStrategy() {
        super();
    }

    /**
     * The invoke-method of a mapping strategy. A method call
     * is transformed to a setAttrinbutes SNMP-call is defined
     * by this method.
     *
     * @param params  method params
     * @param adapter  the adapter to use
     * @param opEntry  the mapping entry
     * @return  the return value (moid or null)
     */
    public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        //some per call initialization
        init(params, adapter, opEntry);

        // init has already appended the hidden attributes to params[1], so they take part in the
        // index lookup and become varbinds like caller-supplied values.
        RowCreateAndGoEntry entry = (RowCreateAndGoEntry) opEntry;

        // params[0] must be the MOID of the containing table and params[1] the AttributeList of
        // the new row; its context also prefixes attribute names below.
        MOID tableMoid = (MOID) params[0]; //moid for my containing mbeans
        String context = tableMoid.getContext();

        AttributeList attributes = (AttributeList) params[1]; //my new values

        SnmpBeanMapping beanMapping = entry.getBeanMapping();

        // Indices are resolved once per entry and cached on it by getIndices.
        String[] indices = getIndices(entry);

        boolean sendIndices = entry.isSendingIndices();
        if (cat.isDebugEnabled()){
            cat.debug("sendIndices was "+sendIndices);
        }
        String rowStatusOid = entry.getRowStatusOid();

        if (cat.isDebugEnabled()) {
            cat.debug("Row create, rowClass=" + beanMapping.getBeanClassname()
                    + ", rowStatusOid=" + rowStatusOid + ", indices=" + printStrArr(indices)
                    + ", values=" + attributes);
        }

        // When indices are not sent, the index attributes are removed from the list here, so the
        // loop below binds only the other columns. The result starts with a dot, e.g. index values
        // 3 and "ab" give ".3.97.98".
        String oidAppend = createIndexPart(attributes, indices, !sendIndices);

        //add createAnGo to the valmap
        Integer createVal = entry.getRowStatusCreateValue();
        Map varbinds = new HashMap();
        // Every varbind key is a column oid followed by the same index suffix, so all bindings
        // address the one new row.
        varbinds.put(rowStatusOid + oidAppend, createVal);

        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            Attribute att = (Attribute) i.next();
            String attname = att.getName();
            try {
                // An attribute whose mapping is not an IndexEntry throws ClassCastException on
                // this cast and is skipped without a warning.
                IndexEntry indexEntry = (IndexEntry)beanMapping.getAttributeEntry(attname);
                // A name not found as given is retried with the table MOID's context prepended;
                // the warning below reports the prefixed name.
                if (indexEntry==null && context!=null){
                   attname=context+attname;
                   indexEntry = (IndexEntry)beanMapping.getAttributeEntry(attname);
                }

                //Add extra index in oid of each of the indices
                if (indexEntry != null) {
                    String rootOid = indexEntry.getSnmpOid();
                    // AxxValue wrappers are unwrapped so the adapter receives the plain value.
                    Object adval = toAdapterVal(att.getValue());
                    varbinds.put(rootOid + oidAppend, adval);
                } else {
                    // An unmapped attribute is only logged; the row is still created without it.
                    cat.warn("Could not find index mapping entry for attribute "
                            + attname + "[" + beanMapping.getBeanClassname() + "]"
                            + "(" + adapter.getIp() + ")");
                }

            } catch (ClassCastException cce) {
                // ignored
            }
        }

        return setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
    }

    /**
     * Actual call to the adapter. Can be overrriden to perform special handling.
     * @param adapter the adapter
     * @param tableMoid themoid for my containing mbeans
     * @param entry my entry
     * @param oidAppend my append
     * @param varbinds my varbinds
     * @return the result
     */
    protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry,
            String oidAppend, Map varbinds) {
        MOID result = null;
        
        if (cat.isDebugEnabled()){
            cat.debug("values to adapter: "+ varbinds);    
        }
        // A null result from the adapter counts as failure; any non-null map, even an empty one,
        // counts as success.
        Map adapterResult = adapter.setAttributes((HashMap) varbinds, this);
        if (cat.isDebugEnabled()){
            cat.debug("adapter result: "+ adapterResult);    
        }
         
        if (adapterResult != null) {
            //add created element as result
            MappingEntry containingAtt = entry.getBeanMapping().getContainingAttribute();
            // Stays empty when the containing attribute is not a ComplexTableEntry, so the row id
            // then starts with ':'.
            String tableOid =""; //the part of the oid which identifies the parent/table
            if (containingAtt instanceof ComplexTableEntry) {
                tableOid = ((ComplexTableEntry) containingAtt).getOidPrefix();
            } else {
                Class contClass =containingAtt==null?null:containingAtt.getClass();
                String name =contClass==null?null: contClass.getName();
                cat.debug("Could not find table entry oid after row added! Use getRows() on table mbean");
                cat.debug("Entry was of type "+ name + "!!!!");    
            }
            
            String context = tableMoid.getContext();
            // substring(1) drops the leading dot of the index part, e.g. prefix "T" and ".3.97"
            // give "T:3.97". oidAppend must not be empty here, or substring throws.
            String rowid = tableOid + ":" + oidAppend.substring(1);
            // The context is prepended the same way as for attribute names in invoke.
            if (context!=null){
                rowid=context+rowid;
            }
            result = new MOID(entry.getBeanMapping().getBeanClassname(), rowid, tableMoid.getResourceId());
        } else {
            throw new OperationException("Row creation failed. Check parameters and config");
        }
        return result;
    }

    /**
     * Initialization for the creation of a row. Can be overridden if
     * special operations must be performed.
     *
     * @param params  parameters sent in the change
     * @param adapter the adapter to use
     * @param opEntry my entry
     */
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        // Hidden attributes are added to the caller's own AttributeList, so they are still in
        // params[1] after the call.
        AttributeList atts = ((RowCreateAndGoEntry)opEntry).getHiddenAttributes();
        if (atts!=null){
            AttributeList attributes = (AttributeList) params[1]; //my new values
            attributes.addAll(atts);
        }
    }

    /**
     * get indices.
     * Creates indices if not found in the entry.
     * @see #createIndices
     * @param entry my entry
     * @return an index
     */
    protected final String[] getIndices(RowCreateAndGoEntry entry) {
        SnmpBeanMapping beanMapping = entry.getBeanMapping();
        // Only a non-null result is cached; when no IndexEntry has a row index, createIndices runs
        // again on every call.
        String[] indices = entry.getIndices();
        //get the indices from mapping
        if (indices == null) {
            indices = createIndices(beanMapping);
            entry.setIndices(indices);
        }
        return indices;
    }

    /**
     * Creates the indices based on attributes in a bean mapping definition
     * @param beanMapping mapping definition
     * @return an array containing the indices used (this will not be cached!)
     */
    protected final String[] createIndices(SnmpBeanMapping beanMapping) {
        // Stays null, not an empty array, when no IndexEntry has a row index.
        String[] indices = null;
        Map indiceMap = new HashMap();
        Iterator i = beanMapping.getAttEntries().iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof IndexEntry) {
                IndexEntry entry = (IndexEntry) obj;
                int index = entry.getRowIndex();
                // IndexEntries with row index -1 are left out of the row index.
                if (index != -1) {
                    // Duplicate row indices overwrite each other, keeping the last attribute seen.
                    indiceMap.put(new Integer(index), entry.getAttribute());
                }
            }
        }
        if (indiceMap.isEmpty()) {
            cat.warn("No indices defined for " + beanMapping.getBeanClassname());
        } else {
            indices = new String[indiceMap.size()];
            // The TreeSet orders by row index, so e.g. row indices 2, 0, 5 yield attributes in
            // order 0, 2, 5; gaps are closed up.
            Iterator keys = (new TreeSet(indiceMap.keySet())).iterator();
            int idx = 0;
            while (keys.hasNext()) {
                indices[idx++] = (String) indiceMap.get(keys.next());
            }
        }
        return indices;
    }


    /**
     * Constructs the SNMP index part(.xyz) given values for each of the index attributes.
     *
     * @param alist list of attribute values (may contain more values)
     * @param indices list of names for the attributes which are mapped to SNMP-indices
     * @param remove indicates if index attributes encountered should be removed from alist
     * @return the index part as a string
     * @exception IllegalArgumentException if an expected index attribute cannot be found in alist
     */
    protected String createIndexPart(AttributeList alist, String[] indices, boolean remove) {
        StringBuffer sb = new StringBuffer();
        // indices must not be null; every name in it must be present in alist.
        for (int i = 0; i < indices.length; i++) {
            Attribute att = alist.getAttribute(indices[i]);
            if (att == null) {
                throw new IllegalArgumentException("Attribute " + indices[i] + " not found in addRow; is index and mandatory");
            }
            // Each value adds its own dot-led segments; a string adds one segment per byte.
            sb.append(toOid(att.getValue()));
            if (remove)
                alist.remove(alist.indexOf(att));
        }

        return sb.toString();
    }


    /**
     * get adapter value
     *
     * @param o  the object to find the adapter value for
     * @return  the corresponding adapter value
     */
    protected Object toAdapterVal(Object o) {
        // Values that are not AxxValue pass through unchanged, including null.
        Object result = o;
        if (o instanceof AxxValue) {
            result = ((AxxValue) o).getValue();
        }
        return result;
    }

    /**
     * construct the strategy entry
     *
     * @param beanMapping  the bean mapping to build the entry from
     * @param operation the bean operation to use
     * @param fields  index and "rowStatus"
     * @return  the constructed entry
     */
    public OperationMappingEntry createEntry(SnmpBeanMapping beanMapping, String operation, Map fields) {
        RowCreateAndGoEntry entry = null;

        String rowStatusOid = null;
        // All settings sit under the "snmpOID" field; without it, or without its rowStatus key, no
        // entry is built and null is returned.
        Map fieldMap = (Map) fields.get("snmpOID");
        Integer createValue=null;
        boolean sendIndices=false;
        if (fieldMap != null) {
            rowStatusOid = (String) fieldMap.get("rowStatus");
            try {
                  // A missing or non-numeric value falls back to 4; Integer.valueOf throws
                  // NumberFormatException for null as well.
                  createValue = Integer.valueOf((String)fieldMap.get("value"));
            }catch(NumberFormatException nfe){
                createValue = new Integer(4);
            }
            String indStr = (String)fieldMap.get("sendIndices");
            // Only "yes" or "true", in any case, enable sending indices; anything else, or no
            // value, disables it.
            sendIndices=indStr!=null && ("yes".equalsIgnoreCase(indStr) || "true".equalsIgnoreCase(indStr));
        }

        if (rowStatusOid != null) {
            entry = new RowCreateAndGoEntry(this, rowStatusOid,createValue, sendIndices);
            entry.setOperationName(operation);
        } else {
            cat.warn("RowStatus not found for operation "
                    + operation + " in " + beanMapping.getBeanClassname());
        }

        Map attMap = (Map) fields.get("hiddenAttribute");
        // Hidden attributes are ignored when no entry could be built.
        if (attMap!=null && entry!=null){
            AttributeList hiddenAttributes = new AttributeList();
            Iterator i = attMap.keySet().iterator();
            while (i.hasNext()){
                // Each map value describes one attribute: name, class, the class name of its
                // single constructor parameter, and the argument string.
                Map attParams = (Map) attMap.get((String)i.next()); 
                String attName = (String) attParams.get("name");
                String attClass = (String) attParams.get("class");
                String attSign = (String) attParams.get("sign");
                String attArg = (String) attParams.get("arg");
                
                try {
                    Class cl = Class.forName(attClass);
                    Constructor c = cl.getConstructor(Class.forName(attSign));
                    // newInstance is called with the String arg, so a constructor whose parameter
                    // does not accept a String fails here.
                    Attribute newAtt = new Attribute(attName, c.newInstance(attArg));
                    hiddenAttributes.add(newAtt);
                } catch (Exception ex) {
                    // A failing hidden attribute is logged and skipped; the others are still
                    // added.
                    cat.error("Caught " + ex.getClass().getName() + " when creating hidden atts"
                            + " for " + beanMapping.getBeanClassname(), ex);
                }       
            }            
            entry.setHiddenAttributes(hiddenAttributes);
        }
        
        return entry;
    }

    /**
     * Utility method to make an oid out of a snmp index value.
     * Supports values of type Integer, String, AxxString, AxxValue, and  ByteArray.
     */
    protected String toOid(Object o) {
        String result = null;
        // Types are matched by exact class name, so subclasses fall to the last branch; ByteArray
        // and MacAddress are reached only through reflection.
        String cname = o.getClass().getName();
        if (cname.equals("java.lang.Integer")) {
            // e.g. 7 gives ".7".
            result = new StringBuffer(".").append(((Integer) o).intValue()).toString();
        } else if (cname.equals("java.lang.String")) {
            // Strings are encoded one segment per byte in the platform default charset, with no
            // length segment, e.g. "ab" gives ".97.98".
            result = toOid(((String) o).getBytes());
        } else if (cname.equals("no.dravivio.common.val.AxxString")) {
            result = toOid(((AxxString) o).toString().getBytes());
        } else if (cname.equals("no.dravivio.common.val.AxxValue")) {
            result = "." + ((AxxValue) o).getValue().toString(); //should go to default
        } else if (cname.equals("no.dravivio.common.val.AxxEnum")) {
            result = "." + ((AxxValue) o).getValue().toString(); //should go to default
        } else if (cname.equals("no.dravivio.im.common.ByteArray")
                || cname.equals("no.dravivio.im.common.MacAddress")) {
            try {
                // byteValue() is looked up on the runtime class and must return byte[].
                Method byteValue = o.getClass().getMethod("byteValue");
                Object res = byteValue.invoke(o);
                result = toOid((byte[]) res);
            } catch (Exception ex) {
                cat.error("toOid caught " + ex.getClass().getName() + " for ByteArray! " + ex.getMessage(), ex);
                // If reflection fails, toString() is used as a single segment.
                result = "." + o.toString();
            }
        } else {
            result = "." + o.toString(); //should go to default
        }
        return result;
    }

    /**
     * Utility method to make an oid out of a bytearray.
     */
    protected String toOid(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append('.');
            // Masking with 0xff keeps bytes unsigned, e.g. byte -1 gives ".255"; an empty array
            // gives "".
            sb.append(String.valueOf(0xff & bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Utility method for printing a string array.
     */
    protected final String printStrArr(String[] str) {
        // In this class it serves only debug logging; null gives a fixed marker.
        String result = "String[] was null";
        if (str != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for (int i = 0; i < str.length; i++) {
                sb.append(str[i]);
                if (i < str.length - 1) {
                    sb.append(",");
                }
            }
            sb.append("]");
            result = sb.toString();
        }
        return result;
    }

}
