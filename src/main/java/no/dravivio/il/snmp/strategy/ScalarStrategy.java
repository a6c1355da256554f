package no.dravivio.il.snmp.strategy;

import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * Mapping strategy for scalar values (not indexed)
 */
public class ScalarStrategy extends AbstractMappingStrategy {

   static Category cat = Category.getInstance("mgt.snmp.MappingStrategy");

   public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
      // The oid is fixed per entry; the MOID and attribute are only logged.
      String snmpOid = ((ScalarEntry)entry).getSnmpOid();
      if (cat.isDebugEnabled()){
          cat.debug("ScalarStrategy::getOID("+mbean+" "+attribute +" "+snmpOid);
      }
      return snmpOid;
   }

    /**
    * construct strategy entry
    * The fields map contains the data in an xml - file under
    * attribute mapping/snmp mapping specification
    *
    * @param mbean bean name
    * @param attribute attribute name
    * @param fields attribute detail info from the xml - file
    * @return the constructed entry
    */
   public MappingEntry createEntry(String mbean, String attribute, Map fields) {
      String snmpOID = null;
      String offset = null;
      MappingEntry entry = null;

      Map values = (Map)fields.get("snmpOID");

      // The snmpOID field must be present and carry a value; otherwise the error is logged and
      // null returned.
      if (values == null) {
          cat.error("ScalarStrategy: snmpOID not defined for " +  mbean + "." + attribute);
	  return null;
      }

      snmpOID = (String)values.get("value");
      if (snmpOID == null) {
          cat.error("ScalarStrategy: snmpOID missing value for " +  mbean + "." + attribute);
	  return null;
      }

      // offset is optional and passed to ScalarEntry as is, possibly null.
      offset = (String)values.get("offset");
      if (cat.isDebugEnabled()){
          cat.debug("ScalarStrategy: create entry " +  mbean + " "  + attribute +" "+snmpOID + "."+offset);
      }

      entry = new ScalarEntry(mbean, attribute, snmpOID, offset, this);

      return entry;
   }

   /**
    * Try to get the given attribute for the mbean
    *
    * @param moid object id for the mbean
    * @param attribute name of attribute
    * @param entry entry with mapping info
    * @return attribute value or null if not present
    */
   public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
      String snmpOid = getOID(moid, attribute, entry, supressError, adapter);

     // getOID returns the entry's configured oid, so this is null only if the entry carries none.
     if (snmpOid != null) {
         return adapter.getAttribute(snmpOid, supressError, null);
      } else {
          cat.error("Attribute " + attribute + " has no snmp mapping! moid = " + moid);
      }
     return null;
   }

   /**
    * Try to set the given attribute for the mbean
    *
    * @param moid object id for the mbean
    * @param attribute name of attribute
    * @param entry entry with mapping info
    * @param value value to set
    * @param supressError if error (if attribute not defined) is to be supressed or ot
    * @param context the mbean context, passed on to the adapter
    */
    public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError, Object context) throws AttributeOperationException {
      // supressError is passed only to the adapter, not to getOID.
      String snmpOid = getOID(moid, attribute, entry, false, adapter);

      adapter.setAttribute(snmpOid, value, context, supressError);
   }

}
