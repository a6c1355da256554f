package no.dravivio.il.snmp.strategy;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.OperationMappingStrategy;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

/**
 * Destroys an existing row<p>
 * A value attribute is allowed with the same syntax as
 * in RowCreate
 */
public class RowDestroyStrategy implements OperationMappingStrategy {

    static private Category cat = Category.getInstance("mgt.snmp.RowDestroyStrategy");

   /**
    * default constructor
    *
    */
   public RowDestroyStrategy() {
   }

    /**
    * The invoke-method of a mapping strategy. A method call
    * is transformed to a setAttrinbutes SNMP-call is defined by
    * this method.<p>

    * @param params  parameters sent in the change
    * @param adapter the adapter to use for the snmp operation
    * @param opEntry  the operation entry
    * @return always null; an OperationException is thrown if the deletion failed
    * @see no.dravivio.il.snmp.OperationMappingStrategy
    */
    public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {

        RowDestroyEntry entry = (RowDestroyEntry)opEntry;
        MOID result = null;

        MOID rowMoid = (MOID) params[0];
        OID oid = rowMoid.getObjectId();
        String index = oid.toString();
        // Only the text after the last ':' of the row's object id is used, e.g. "T:3.97" gives
        // "3.97"; an id without ':' is used whole.
        index = index.substring(index.lastIndexOf(':') + 1);
        String rowStatusOid = entry.getRowStatusOid();
        // A dot is inserted here because the stored index part has none, unlike the dot-led index
        // part built by RowCreateAndGoStrategy.
        String snmpoid = rowStatusOid + "." + index;
        Integer destroyVal = entry.getRowStatusDestroyValue();

        HashMap varbinds = new HashMap();
        varbinds.put(snmpoid, destroyVal);

        // Subclasses add extra bindings to this same map, so they go out in the same setAttributes
        // call as the row status.
        includeAdditionalValues(params,  adapter,  opEntry, varbinds);

        if (cat.isDebugEnabled()){
            cat.debug("values to adapter: "+ varbinds);    
        }
        Map adapterResult = adapter.setAttributes(varbinds, this);
        if (cat.isDebugEnabled()){
            cat.debug("adapter result: "+ adapterResult);    
        }
        
        // A null adapter result is the only failure signal; on success null is returned.
        if (adapterResult == null) {
            throw new OperationException("Row deletion failed: "+rowMoid);
        }
        return result;
    }

    /**
     * This method lets subclasses implment additional variable bindings,
     * the bindings may be added to the varbinds parameter - directly,
     * no new map has to be returned
     *
     * @param params    parameters sent in the call
     * @param adapter   the SNMP-worker to use
     * @param opEntry   the operation entry
     * @param vbs       the varbonds to add to the adapter call
     */
    protected void includeAdditionalValues(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry, HashMap vbs){

    }

    /**
     * constructs entry
     *
     * @param beanMapping  the bean mapping this entry belongs to
     * @param operation the name of the bean operation this entry belongs to
     * @param fields  field info (operation attributes etc)
     * @return  the constructed entry
     */
    public OperationMappingEntry createEntry(SnmpBeanMapping beanMapping, String operation, Map fields) {
        RowDestroyEntry entry = null;
        String rowStatusOid = null;
        Integer destroyVal = null;

        Map fieldMap = (Map) fields.get("snmpOID");
        if (fieldMap != null) {
           rowStatusOid = (String) fieldMap.get("rowStatus");
           try {
              // A missing or non-numeric value falls back to 6; Integer.valueOf throws
              // NumberFormatException for null too.
              destroyVal = Integer.valueOf((String) fieldMap.get("value"));
           }
           catch (NumberFormatException nfe){
              destroyVal = new Integer(6);
           }
        }

        // Without a rowStatus oid no entry is built and null is returned.
        if (rowStatusOid != null) {
            entry = new RowDestroyEntry(this, rowStatusOid, destroyVal);
            entry.setOperationName(operation);
        } else {
            cat.warn("RowStatus not found for operation "
                    + operation + " in " + beanMapping.getBeanClassname());
        }
        return entry;
    }
}
