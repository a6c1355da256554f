/*
 * Maps an attribute to one SNMP object whose OID is a configured base OID plus an instance index
 * taken from the bean's object id, optionally reformatted by index mappers. createEntry reads the
 * base OID, any numbered extra OIDs, an optional row index and an optional oidFormat. get and set
 * both resolve the OID through getOID and then read or write through the adapter.
 */
package no.dravivio.il.snmp.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.idx.IndexBuilder;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

public class IndexStrategy extends AbstractMappingStrategy {
	
	static Category cat = Category.getInstance("mgt.snmp.MappingStrategy");

	/**
	 * With a null object id the base OID is returned alone. Otherwise the text before the first
	 * colon is dropped and mappers may rewrite the rest, so id "port:1.2" with no mappers gives
	 * base + ".1.2".
	 */
	public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter){
		IndexEntry iEntry = (IndexEntry)entry;
		if (mbean.getObjectId() == null) {
			return iEntry.getSnmpOid();
		}
		String oid = mbean.getObjectId().toString();
		int index = oid.indexOf(':');
		if(index != -1)
			// remove the classname. only the object id
			oid = oid.substring(index + 1);
		if(iEntry.getMappers() != null)
			oid = IndexBuilder.buildIndex(oid, iEntry.getMappers(), adapter);
		String snmpOid = iEntry.getSnmpOid() + "." + oid;
		if(cat.isDebugEnabled())
			cat.debug("IndexStrategy::getOID(" + mbean + " " + attribute + " " + "snmpOID=" + snmpOid );
		return snmpOid;
	}
		
	public MappingEntry createEntry(String mbean, String attribute, Map fields) {
		String snmpOID = null;
		IndexMapper[] mappers = null;
		IndexEntry entry = null;
		Map values = null;
		values = (Map)fields.get("snmpOID");
		if(values != null)
			snmpOID = (String)values.get("value");
		else {
			cat.error("IndexStrategy: snmpOID not defined for " + mbean + "." + attribute);
			return null;
		}
		// Collects value1, value2 and so on up to the first missing number, so value1, value2 and
		// value4 yield only the first two.
		int c = 1;
		Collection additionalOids = new ArrayList();
		String addOid = null;
		while ((addOid = (String)values.get("value"+c)) != null) {
			additionalOids.add(addOid);
			c++;
		}
		// values is non-null here, so this catches a snmpOID tag present without a "value".
		if(snmpOID == null) {
			cat.error("IndexStrategy: snmpOID missing value for " + mbean + "." + attribute);
			return null;
		}
		String index = (String)values.get("index");
		if(cat.isDebugEnabled())
			cat.debug("IndexStrategy: create entry " + mbean + " " + attribute + " " + snmpOID );
		// The oidFormat map must be a Hashtable; any other Map type fails this cast.
		values = (Hashtable)fields.get("oidFormat");
		if(values != null) {
			String format = (String)values.get("value");
			mappers = IndexBuilder.getMappers(format);
		if(mappers == null)
				cat.error("ComplexScalarTypeStrategy: unable to create mappers: '" + format + "'");
		}
		
		entry = new IndexEntry(attribute, snmpOID, mappers, this);
		
		// A non-numeric index only logs a warning, and the entry is still returned without a row
		// index.
		if(index != null) {
			try {
				entry.setRowIndex(Integer.valueOf(index).intValue());
			}
			catch(NumberFormatException nfe){
				cat.warn("Failed parsing number '" + index + "' in " + mbean, nfe);
			}
		}
		if (!additionalOids.isEmpty()) {
			entry.setAdditionalOids((String[])additionalOids.toArray(new String[additionalOids.size()]));
		}
		return entry;
	}
	
	public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter)
	{
		
		String snmpOid = getOID(moid, attribute, entry, supressError, adapter);
		if(snmpOid != null) {
			return adapter.getAttribute(snmpOid, supressError, null);
		}
		else {
			cat.error("Attribute " + attribute + " has no snmp mapping! moid = " + moid);
			
			return null;
		}
	}
	
	public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError, Object context) throws AttributeOperationException {
		// getOID always gets false for supressError here, while the adapter gets the caller's
		// flag.
		String snmpOid = getOID(moid, attribute, entry, false, adapter);
		adapter.setAttribute(snmpOid, value, context, supressError);
	}


}
