/*
 * Wraps a device SnmpAdapter with an SNMPCache, so that attribute reads, table reads and index
 * lookups are answered from cached entries when they are present and usable. Otherwise the data is
 * fetched from the device and written back into the cache. Requested oids are grouped by the table
 * entry they belong to. Each group is served from the cache or fetched in one device call, and a
 * whole table can be loaded to create one cache entry per row. Writes reach the device first and
 * are then copied into the cache, while notifications invalidate or remove entries or mark filters
 * incomplete. The cache is chosen once, in setup, and most other SnmpAdapter methods forward to
 * the wrapped adapter.
 */
package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.cache.AxxCacheEntry;
import no.dravivio.common.cache.AxxCacheFilter;
import no.dravivio.common.cache.CacheFactory;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.il.snmp.cache.CachedSNMPIterator;
import no.dravivio.il.snmp.cache.SNMPCache;
import no.dravivio.il.snmp.cache.SNMPCacheFilter;
import no.dravivio.im.common.ComProperties;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;

import org.apache.log4j.Priority;

/**
 * getTableOidForColumn and the uncached branch of getSnmpTableIterator cast the wrapped adapter to
 * AbstractSnmpAdapter, so those paths need the wrapped adapter to be that subclass; the other
 * paths only use the SnmpAdapter interface.
 */
public class CachedSNMPAdapter implements SnmpAdapter{

	/**
	 * Class name handed to CacheFactory.getCache; setup casts whatever the factory returns to
	 * SNMPCache, so the factory must build that type.
	 */
	private static final String DEF_CACHE_CLASS = "no.dravivio.il.snmp.cache.SNMPCache";
	
	/**
	 * 
	 * The actual SnmpAdapter used to access the device.
	 */
	protected SnmpAdapter adapter = null;
	/**
	 * Assigned in setup on both branches and shared by every read, write and notification path;
	 * entries are keyed by entry oid, e.g. "ifEntry.3", and grouped under filters named by the
	 * part before the first dot.
	 */
	SNMPCache cache = null;
	private String eqType;
	/**
	 * Minimum row count a previous index table must have before the prevIndex overload of
	 * getIndexTable works from it; smaller or missing tables go to the simpler overloads.
	 */
	private static int BATCH_SIZE = 10;
	
	/**
	 * Only the IP is read from these properties, when setup picks the cache.
	 */
	ComProperties properties = null;
	
	/**
	 * Table names, without index, whose full load is running inside getAttributes; key and value
	 * are the same string, and a name found here makes getAttributes skip the load and fetch only
	 * the requested attributes.
	 */
	Map<String, String > loadingTable =  new HashMap<String, String>();
	
	
	/**
	 * 
	 * Contructs a new Cached SnmpAdapter with the given SnmpAdapter, eq type and connection properties.
	 * 
	 * @param ad The real SnmpAdapter
	 * @param eqType  the bean type of the equipment
	 * @param props the connection properties
	 */
	public CachedSNMPAdapter(SnmpAdapter ad, String eqType, ComProperties props){
		// The properties must be stored before setup runs, because setup reads properties.getIp()
		// to select the cache.
		this.properties = props;
		this.adapter = ad;
		this.eqType = eqType;
		setup();
	}

	/**
	 * Only the device adapter is replaced; the cache picked in setup stays the one keyed by the
	 * equipment type and the IP given at construction.
	 */
	public void setAdapter(SnmpAdapter adapter) {
		this.adapter = adapter;
	}


	/**
	 * Setup looks up the cache for this equipment through the CacheFactory service.
	 */
	public void setup(){
		// If the locator yields no factory, the call on it throws and the catch branch installs
		// the fallback cache, so construction does not fail because of the cache.
		try {
			ServiceLocator locator = ServiceLocator.getInstance();
			CacheFactory factory = (CacheFactory)locator.lookup("CacheFactory", false);

			// One cache per equipment type and IP address; when the lookup throws, an empty cache
			// that supports no oid sends every call to the device.
			cache = (SNMPCache)factory.getCache(DEF_CACHE_CLASS, eqType, properties.getIp());
		} catch (Exception e) {
			// ignore - then cache will not work
			ConfigContainerImpl none = new ConfigContainerImpl();
			none.setId(eqType);
			cache = new SNMPCache(eqType, none);
		}

	}

	
	/**
	 * 
	 * getTableOidForColumn will return the table oid for the corresponding column oid
	 * 
	 * @param oid the column oid
	 * @return the table oid
	 * 
	 */
	public String getTableOidForColumn(String oid){
		// For this to work properly, the oid mapping type must match the oid type checked.

		String index = 
			(oid.indexOf('.') >= 0) ? oid.substring(oid.indexOf('.') + 1) : "";
		
		// The oid is split at its first dot, e.g. "ifDescr.3" into "ifDescr" and index "3";
		// "sysName" has no dot and keeps the empty index literal, so this test and the one below
		// skip it.
		if(index != "")
			oid = oid.substring(0,oid.indexOf('.'));
		
		
		// An oid that already names an entry is returned without its index, e.g. "ifEntry.3" gives
		// "ifEntry".
		if(oid.endsWith("Entry"))
			return oid;
		
		
		// Only the wrapped adapter knows which table a column belongs to; the cast throws
		// ClassCastException if the adapter is not an AbstractSnmpAdapter.
		String name = ((AbstractSnmpAdapter)adapter).getTableOidForColumn(oid);
		
		// Only the first "Table" is replaced, e.g. "ifTable" becomes "ifEntry", so that the name
		// matches the cache's entry keys.
		if(name.indexOf("Table") >= 0){
			name = name.replaceFirst("Table", "Entry");
		}
		
		// A name that still does not end with "Entry" is treated as a scalar, and the column name
		// itself is kept.
		name = (name.endsWith("Entry")) ? name : oid;
		
		// The index is put back, e.g. "ifAdminStatus.2" with a table named "ifTable" gives
		// "ifEntry.2", while a scalar "sysName.0" gives "sysName.0" again.
		if (index != "") 
			name = name + "." + index;
		
		return name;
		
	}
	
	/**
	 * 
	 * getSimpleAttributes tries to use the cache.
	 */
	private Map<String,? extends Object> getSimpleAttributes(List<String> oids, boolean supressError, Object context){
		// Created only on the first miss, so it stays null when every oid is served from the cache
		// and the device is not called.
		List<String> uncached = null;
		Map<String, Object> atts = new HashMap<String, Object>();
		for(int i = 0; i < oids.size(); i++){
			String oid = oids.get(i);
			// Example: "sysName." becomes "sysName"; the trimmed oid is used both as the cache key
			// and as the key in the result.
			if(oid.endsWith(".")){
				// strip the trailing dot
				oid = oid.substring(0, oid.lastIndexOf("."));
			}
			
			if(cache.isSupported(oid)){
				AxxCacheEntry entry = (AxxCacheEntry) cache.getCachedEntry(oid);
				
				// A hit needs a valid, non-empty entry holding a non-null value under this exact
				// oid; a stored null counts as a miss and is asked again from the device.
				if(entry != null && entry.isValid() && entry.getValues().size() > 0 && entry.getValues().get(oid) != null){					
					atts.put(oid,entry.getValues().get(oid));
				}
				else{
					if(uncached == null){
						uncached = new ArrayList<String>();
					}
					
					uncached.add(oid);
				}
			}
			else{
				if(uncached == null){
					uncached = new ArrayList<String>();
				}
				
				uncached.add(oid);
			}
		}
		
		
		
		// All misses go to the device in one call, so one round trip serves the whole batch.
		if(uncached != null && uncached.size() > 0){
			Map<String,? extends Object > uncachedAtts = adapter.getAttributes(uncached, supressError, context);
			
			// The missing-attribute list is built only when debug logging is on and the device
			// answered fewer oids than it was asked for, or nothing at all.
			if(Logger.getLogger().isDebugEnabled() &&
					(uncachedAtts == null  || uncachedAtts.size() < uncached.size())){
				
				String attList = "";
				for(int i = 0; i < uncached.size(); i++){
					attList += uncached.get(i) + ", ";
				}
					
				Logger.getLogger().debug("Could not find the attributes : " + attList);
			}
			if(uncachedAtts != null){
				// The answers keep the adapter's keys, the oid without its instance ("sysName" for
				// "sysName.0"), where getAttribute looks next.
				atts.putAll(uncachedAtts);
				// Each requested oid is written back to the cache under the oid as asked, even
				// when the device gave no value for it.
				for(int i = 0; i < uncached.size(); i++){
					
					String oid = uncached.get(i);
					// The adapter's answer for the oid, under the oid or its key without the instance;
					// the result and the cache hold it under the oid as asked (null if unanswered).
					Object value = uncachedAtts.get(oid) != null || oid.indexOf(".") < 0 ? uncachedAtts.get(oid)
							: uncachedAtts.get(oid.substring(0, oid.indexOf(".")));
					atts.put(oid, value);
					
					
					// Oids the cache does not support are still returned to the caller but are not
					// stored.
					if(cache.isSupported(oid)){
						AxxCacheEntry entry = (AxxCacheEntry) cache.getCachedEntry(oid);
						
						// A live entry gets a map holding only this oid through addValues;
						// otherwise a new entry named by the oid is added under a filter with the
						// same id.
						if(entry != null && entry.isValid() && entry.getValues().size() > 0 ){	
							Map<String,Object> values = entry.getValues();
							values.clear();
							values.put(oid, value);
							entry.addValues(values); 
						}
						else{
							Map<String,Object> values = new HashMap<String, Object>();
							values.put(oid, value);
							cache.addEntry(new SNMPCacheFilter(oid, oid, null), new AxxCacheEntry(oid, values));
						}
					}
					
				}
			}
			
		}
		
		// Holds the cache hits, the device's own keys and the oids as asked, so a caller finds a
		// value under either form.
		return atts;
	}
	
	/**
	 * Goes through the grouping getAttributes, so a single column oid can still trigger a
	 * whole-table load into the cache.
	 */
	public Object getAttribute(String oid, boolean suppressError, Object context) {
		List<String> atts = new ArrayList<String>();
		atts.add(oid);
		
		Map<String, ? extends Object> res = getAttributes(atts, suppressError, context);
		
		// Falls back to the name before the first dot, e.g. "sysName.0" to "sysName", because
		// device answers can be keyed without the instance; an oid starting with a dot gets no
		// fallback.
		if(res.size() > 0){
			if(res.get(oid) == null){
				if(oid.indexOf(".") > 0)
					return res.get(oid.substring(0, oid.indexOf(".")));
				else
					return null;
			}
			else
				return res.get(oid);
		}
		else
			return null;
	}

	public Object getAttribute(String oid, Object context) {
		return getAttribute(oid, false, context);
	}

	public Map<String, ? extends Object> getAttributes(List<String> oids, Object context) {
		return getAttributes(oids, false, context);
	}
	
	
	/**
	 * gets all tables for the given attributes
	 */
	private String [] getTablesForOids(List<String> oids){
		// Maps each requested oid to the entry it belongs to, so that getAttributes makes one
		// cache or device pass per entry.
		String [] tables = new String[0];
		Map<String,String> tableMap = new HashMap<String,String>();
		
		for(int i =0; i < oids.size(); i++){
			String oid = getTableOidForColumn(oids.get(i));
			
			// The test is "<= 0", so both a missing "Entry" and one at position 0 count as no
			// table, and the original oid is used as its own group.
			if(oid.indexOf("Entry") <= 0){
				oid = oids.get(i);
			}
			
			// The HashMap removes duplicates, so "ifDescr.1" and "ifSpeed.1" give one group
			// "ifEntry.1"; the order of the groups is unspecified.
			tableMap.put(oid, oid);
		}
		
		
		if(tableMap.size() > 0)
			tables = tableMap.values().toArray(new String[tableMap.size()]);
		
		return tables;
	}
	
	/**
	 * Get all the attributes in the given tablecolumn
	 */
	private String[] getAttributesForTable(String tableOid, List<String> oids){
		// Returns the requested oids whose entry, from getTableOidForColumn, equals tableOid,
		// ignoring case; for "ifEntry.1" it picks "ifDescr.1" and "ifSpeed.1" but not "ifDescr.2".
		// Duplicates collapse and the order is unspecified.
		String[] attributes = new String[0];
		Map<String, String> attMap = new HashMap<String, String>();
		
		for(int i = 0; i < oids.size(); i++){
			String oid = getTableOidForColumn(oids.get(i));
			
			if(tableOid.equalsIgnoreCase(oid)){
				attMap.put(oids.get(i), oids.get(i));
			}
		}
		
		if(attMap.size() > 0)
			attributes = attMap.values().toArray(new String [attMap.size()]);
		
		return attributes;
	}
	
	public Map<String, ? extends Object> getAttributes(List<String> oids, boolean supressError, Object object){
		
		// Each group is handled in one of four ways: a scalar group goes through
		// getSimpleAttributes, a usable cache entry is read with device top-up, a missing or empty
		// entry triggers a table load and then a direct fetch, and an unsupported group is fetched
		// from the device.
		String[] tableOids = getTablesForOids(oids);
		Map<String, Object > values = new HashMap<String, Object>();
		
		for(int t = 0; t < tableOids.length; t++){
			String oid = tableOids[t];

			// The group key equals a requested oid only when that oid is a scalar or was left
			// unmapped by getTablesForOids.
			if(oids.contains(oid)){
				// here we have an attribute instead of a table

				
				List<String> simpleOID = new ArrayList<String>();
				simpleOID.add(oid);
				values.putAll(getSimpleAttributes(simpleOID, supressError, object));

			}
			else {
			if(cache.isSupported(oid) ){
				AxxCacheEntry entry = (AxxCacheEntry) cache.getCachedEntry(oid);
				
				// Entries created from index tables hold an empty map, so they fail this test and
				// lead to the table-load branch.
				if(entry != null && entry.isValid() && entry.getValues().size() > 0){		
					String[] attributes = getAttributesForTable(oid, oids); 
					
					// The cache answers with the attributes it has for this entry; a value that is
					// the string "uncached" marks a column it does not hold.
					Map<String, Object> newValues = cache.getCachedAttributes(entry.getId(), attributes);
					
					List<String> uncached = null;
					
					
					// Values are used one by one only when the cache answered every requested
					// attribute; otherwise all of them are fetched from the device below.
					if(newValues.size() == attributes.length){
						for(int i = 0; i < attributes.length; i++){
							Object value = newValues.get(attributes[i]);
							
							// The marker is compared ignoring case; these columns are fetched from
							// the device together below.
							if(value instanceof String && ((String) value).equalsIgnoreCase("uncached")){
								if(uncached == null)
									uncached = new ArrayList<String>();
								
								uncached.add(attributes[i]);
							}
							else{
								values.put(attributes[i], newValues.get(attributes[i]));
							}
							
						}
						
						if(uncached != null && uncached.size() > 0){
							Map<String, ? extends Object > atts = adapter.getAttributes(uncached, supressError, object);
							
							if(Logger.getLogger().isDebugEnabled() &&
										(atts == null  || atts.size() < uncached.size())){
								String attList = "";
								for(int i = 0; i < uncached.size(); i++){
									attList += uncached.get(i) + ", ";
								}
									
								Logger.getLogger().debug("Could not find the attributes : " + attList);
							}
							
							// Device answers are merged into the same entry so that a later read
							// of the columns is served from the cache.
							if(atts != null)
								entry.addValues(atts);

							// Each result is stored under the name before the first dot, e.g.
							// "ifSpeed.1" as "ifSpeed", because the device answers are read under
							// that name.
							Iterator<String> iter = uncached.iterator();
							while(iter.hasNext()){
								String att = iter.next(); 
								if(att.indexOf(".") != -1){
									att = att.substring(0,att.indexOf("."));
								}
								if(atts != null)
									values.put(att, atts.get(att));
							}
							
						}
					}
					else{
						// Every requested column of this group is fetched from the device in one
						// call.
						ArrayList<String> attrList = new ArrayList<String>();
						for(int i = 0 ; i < attributes.length; i++){
							attrList.add(attributes[i]);
						}
						
						Map<String,? extends Object> atts = adapter.getAttributes(attrList, supressError, object);
						
						
						if(Logger.getLogger().isDebugEnabled() &&
									(atts == null  || atts.size() < attrList.size())){
							String attList = "";
							for(int i = 0; i < attrList.size(); i++){
								attList += attrList.get(i) + ", ";
							}
								
							Logger.getLogger().debug("Could not find the attributes : " + attList);
						}
						
						if(atts != null)
							values.putAll(atts);
						
						// A still-valid entry is updated in place; otherwise a fresh entry with
						// the device answers replaces it under a filter named by the group oid.
						if(entry.isValid() && !entry.isExpired()){
							if(atts != null)
								entry.addValues(atts);
						}
						else
							cache.addEntry(new SNMPCacheFilter(oid, oid, null), new AxxCacheEntry(oid, (Map<String, Object>)atts));
					}
				}
				else{
					// tableAtts holds the column names without index, e.g. "ifDescr" for
					// "ifDescr.1", because getTable takes column names rather than instances.
					String[] attributes = getAttributesForTable(oid,oids);
					
					List<String >attList = new ArrayList<String>();
					String[] tableAtts = new String[attributes.length];
					for(int attIdx = 0; attIdx < attributes.length; attIdx++){
						attList.add(attributes[attIdx]);
						tableAtts[attIdx] = ( attributes[attIdx].indexOf(".") > 0)?
								attributes[attIdx].substring(0, attributes[attIdx].indexOf(".")) : 
									attributes[attIdx];
					}
					
					// The table name is stripped of its index, e.g. "ifEntry.1" to "ifEntry", so
					// the load covers every row and the in-progress marker is per table.
					if(oid.indexOf(".") > 0){
						oid = oid.substring(0,oid.indexOf("."));
					}
					
					// load the whole table only once at a time
					if(loadingTable.get(oid) == null){
						// The marker is set before the device call and removed in the finally
						// block, so a failing load does not block later loads of the same table.
						loadingTable.put(oid, oid);
						try{
						// Passing -1 rows asks the device for the whole table, which is then
						// stored row by row.
						SnmpTable table = adapter.getTable(oid,tableAtts,-1,object);
						// The first column of the index table gives each row's index and so its
						// cache key, e.g. "ifEntry" plus "3" gives "ifEntry.3".
						SnmpTable indexTable = table.getIndexTable();
						
						
						
						if(table.getRowCount() > 0){
							String filterId = (oid.indexOf('.') >= 0) ? oid.substring(0,oid.indexOf(".") ) : oid;
							
							SNMPCacheFilter filter = new SNMPCacheFilter(filterId,filterId,null );
							// The table is sized to its row count before the rows are read.
							table.growTo(table.getRowCount());
							
							for(int i = 0; i < table.getRowCount(); i++){
								String entryId = (String)indexTable.getValueAt(i, 0);
								Map<String, Object> storeValues = new HashMap<String, Object>();
									// The row whose index is that of the requested entry oid is
									// also copied into the result, e.g. "ifEntry.3" takes the
									// columns of the row with index "3", not "13".
									if(tableOids[t].equals(filterId + "." + entryId)){
										for(int col = 0 ; col < table.getColumnCount(); col++){
											values.put(table.getColumnName(col), table.getValueAt(i, col));
										}
									}
								for(int col = 0 ; col < table.getColumnCount(); col++){
									storeValues.put(table.getColumnName(col), table.getValueAt(i, col));
								}
								
								
								
								// An existing row entry is merged with the loaded columns; a
								// missing one is created under the table's filter.
								entry = (AxxCacheEntry)cache.getCachedEntry(filterId + "." + entryId); 
								if(entry != null)
									entry.addValues(storeValues);	
								else{
									cache.addEntry(filter, new AxxCacheEntry(filterId + "." + entryId, storeValues));
								}
								
								
							}
							
							
							// Only the first matching filter is marked complete once every row has
							// been stored.
							AxxCacheFilter [] filters = cache.findMatchingFilters(filter);
							if(filters != null && filters.length > 0){
								filters[0].setCompleteness(true);
							}
						}
						}
						finally{
							loadingTable.remove(oid);
						}
					}
					
					// The requested attributes are then always fetched from the device, and their
					// answers are merged over any values copied from the loaded rows.
					Map<String,? extends Object> atts = adapter.getAttributes(attList, supressError, object);
					if(Logger.getLogger().isDebugEnabled() &&
							(atts == null  || atts.size() < attList.size())){
						String attributeList = "";
						for(int i = 0; i < attList.size(); i++){
							attributeList += attList.get(i) + ", ";
						}
							
						Logger.getLogger().debug("Could not find the attributes : " + attributeList);
					}
					
					if(atts != null)
						values.putAll(atts);	
				}
			}
			else{
				// The full requested list, not only this group's oids, is sent to the device, and
				// all of its answers are merged.
				Map<String,? extends Object> atts = adapter.getAttributes(oids, supressError, object);
				if(atts != null)
					values.putAll(atts);
			}
			}
			
		}
		return values;
	}
	
	public Map<String, ? extends Object> setAttributes(Map<String, ? extends Object> values, Object context) throws
	
			AttributesOperationException {
		return setAttributes(values, context, false);
	}

	public Map<String, ? extends Object> setAttributes(Map<String, ? extends Object> values, Object context, boolean supressError)
		throws AttributesOperationException{
		// The device is written first; when it throws, the exception propagates and the cache is
		// left unchanged, as it is when the device refuses with errors suppressed (null).
		Map<String, ? extends Object> attributes = adapter.setAttributes(values, context, supressError);
		if(attributes == null)
			return null;
		
		
		// The written keys are grouped by entry in the same way as reads, so that each cache entry
		// is updated once.
		ArrayList<String> oids = new ArrayList<String>();
		
		Iterator<String> keys =  values.keySet().iterator();
		
		while(keys.hasNext()){
			oids.add(keys.next());
		}
		
		String [] tableOids = getTablesForOids(oids);
		Map<String,Object> atts = new HashMap<String,Object>();
		
		for(int t = 0; t < tableOids.length;t++){
			String entryId = tableOids[t];
			if(cache.isSupported(entryId)){
				// One map is reused for every group and cleared first, so that no values from the
				// previous group are carried over.
				atts.clear();
				if(oids.contains(entryId)){
					// A scalar is stored under its full oid, e.g. "sysName.0", which is the key
					// getSimpleAttributes reads.
					atts.put(entryId, attributes.get(entryId));
				}
				else{
					String[] attributesForTable = getAttributesForTable(entryId, oids);
					for(int j = 0; j < attributesForTable.length; j++){
						String attOid = attributesForTable[j]; 
						// A column is stored under its name without index, e.g. "ifAdminStatus.2"
						// as "ifAdminStatus", and its value is taken from the device's reply under
						// the full oid.
						attOid = (attOid.indexOf(".") > 0)? attOid.substring(0, attOid.indexOf(".")) : attOid;
						
						atts.put(attOid, attributes.get(attributesForTable[j]));
					}
				}
				
				// The entry receives the attributes of its own group, a column under its name
				// without the index, where reads look.
				AxxCacheEntry entry = (AxxCacheEntry)cache.getCachedEntry(entryId);
				if(entry == null){
					// A new entry gets a copy of the map, because the shared map is cleared for
					// the next group.
					entry = new AxxCacheEntry(entryId, new HashMap<String,Object>(atts));
					cache.addEntry(new SNMPCacheFilter(entryId, entryId, null), entry);
				}
				else{
					entry.addValues(atts);
				}
				
				
				// Every filter matching the entry is marked complete after the write.
				AxxCacheFilter[] filters = cache.findMatchingFilters(new SNMPCacheFilter(entryId, entryId, null));
				
				if(filters.length > 0){
					for(int j = 0; j < filters.length; j++){
						AxxCacheFilter f = filters[j];
						f.setCompleteness(true);
					}
				}
			}
			
		}
		
		// Returns the device's reply unchanged; the cache only mirrors it.
		return attributes;
		
	}

	public Object setAttribute(String att, Object value, Object context) throws
			AttributesOperationException {
		return setAttribute(att, value, context, false);
	}
	
	public Object setAttribute(String att, Object value, Object context, boolean supressError)
			throws AttributesOperationException{
		
		Map<String, Object> values = new HashMap<String, Object>();
		
		values.put(att.indexOf(".") > 0 ? att.substring(0, att.indexOf(".")) : att, value);
		// The device is called before the cache is touched, so an exception from the write leaves
		// the cache as it was.
		Object res = adapter.setAttribute(att, value, context, supressError);
		
		String entryId = att;
		
		// The cache key is the entry oid, e.g. "ifAdminStatus.2" becomes "ifEntry.2"; the value is
		// stored under the attribute without its index, where reads look, and is the value sent.
		// A scalar is its own entry and is read under the oid as asked, e.g. "sysName.0".
		entryId = getTableOidForColumn(entryId);
		// A scalar maps to itself in getTableOidForColumn, so it is also stored under its full
		// oid.
		if(entryId.equals(att))
			values.put(att, value);
		
		// A write the device refused with errors suppressed (null) leaves the cache unchanged.
		if(res != null && cache.isSupported(entryId)){
			AxxCacheEntry entry = (AxxCacheEntry)cache.getCachedEntry(entryId);
			if(entry == null){
				entry = new AxxCacheEntry(entryId, values);
				cache.addEntry(new SNMPCacheFilter(entryId, entryId, null), entry);
			}
			else{
				entry.addValues(values);
			}
			
			
			// Every filter matching the entry is marked complete, as in setAttributes.
			AxxCacheFilter[] filters = cache.findMatchingFilters(new SNMPCacheFilter(entryId, entryId, null));
			
			if(filters.length > 0){
				for(int i = 0; i < filters.length; i++){
					AxxCacheFilter f = filters[i];
					f.setCompleteness(true);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Without a start oid, the cache iterates every entry cached for the table.
	 */
	public SnmpTable getTable(String tableOid, String[] columnOids, int rows, Object context){		
		
		return getTable(tableOid, columnOids, null, rows, context);
	}
	
	
	public SnmpTable getTable(String tableOid, String[] columnOids, String fromOid, int rows, Object context){
		if(cache.isSupported(tableOid)){

			SnmpTable table = new SnmpTable(columnOids);

			
			SNMPCacheFilter filter = new SNMPCacheFilter(tableOid,tableOid, null);
			
			// With fromOid the cache iteration starts at that entry rather than at the beginning
			// of the table.
			CachedSNMPIterator iter = (fromOid == null)? 
							(CachedSNMPIterator)cache.getCachedEntries(tableOid) :
								(CachedSNMPIterator)cache.getCachedEntries(filter, fromOid); 
			
			if(iter.size() > 0){
				
				SnmpTable indexTable = new SnmpTable();
				indexTable.growTo(iter.size());
				
				Map<String, ? extends Object> values;
				
				boolean uncached = false;
				
				
				int tableCounter = 0;
				AxxCacheEntry entry = null;
				
				// A positive rows value caps the table, e.g. 12 cached rows and rows 5 give 5
				// rows; a rows value of 0 or below keeps all cached rows.
				if(iter.size() > rows && rows > 0){
					table.growTo(rows);
				}
				else{
					table.growTo(iter.size());
				}
				
				// The cached result is used only if every cached row holds every requested column;
				// one missing entry or column stops the loop and the table is read from the
				// device.
				for(Iterator<String> keys = iter; keys.hasNext();){
					String oid = keys.next();
					
					entry = (AxxCacheEntry)cache.getCachedEntry(oid);
					if(entry == null){
						values = null;
					}
					else{
						values = entry.getValues();
					}
					if(values != null){
						for( int col = 0 ; col < columnOids.length; col++){
							if(values.get(columnOids[col]) == null){
								uncached = true;
								break;
							}
							else{
								table.setValueAt(tableCounter, col,values.get(columnOids[col]));
							}
						}
					}
					else{
						uncached = true;
					}
					if(uncached){
						break;
					}
					
					
					// add index to index table
					
					String oidName = oid.substring(0, oid.indexOf("."));
					// The row oid is split at its first dot, e.g. "ifEntry.3" gives the index
					// column "ifEntry" and the value "3".
					String index = oid.substring(oid.indexOf(".")+1);
					
					indexTable.setValueAt(tableCounter, oidName, index);
					tableCounter++;
					
				}
				
				// A fully cached table is returned with its index table, and the device is not
				// contacted.
				if(!uncached){
						table.setIndexTable(indexTable);
						return table;	
				}
			}
			
			
			
			// so fetch all from the device instead...
			SnmpTable completeTable = adapter.getTable(tableOid, columnOids, -1, context);
			// The fallback reads all rows (-1) whatever rows was asked, so the cache holds the
			// whole table; the result takes the device's index table.
			SnmpTable indexTable = completeTable.getIndexTable();
			table.setIndexTable(indexTable);


			if(completeTable.getRowCount() > 0){
				// create a cache entry for every row of the table
				String filterId = (tableOid.indexOf('.') >= 0) ? 
						tableOid.substring(0, tableOid.indexOf(".")) :
							tableOid;
				filter = new SNMPCacheFilter(filterId, filterId, null);

				// The same row cap as for cached rows applies to the returned table.
				if(completeTable.getRowCount() > rows && rows > 0){
					table.growTo(rows);
				}
				else{
					table.growTo(completeTable.getRowCount());
				}

				for(int i = 0; i < completeTable.getRowCount(); i++){
					Map<String,Object> values = new HashMap<String, Object>();
					for(int col = 0 ; col < completeTable.getColumnCount(); col++){
						values.put(completeTable.getColumnName(col), completeTable.getValueAt(i, col));
					}
					
					// The row index comes from the first column of the device's index table, and
					// the row is cached under the filter id plus that index.
					String entryId = (String)indexTable.getValueAt(i, 0);
					AxxCacheEntry entry = new AxxCacheEntry(filterId + "." + entryId, values);
					cache.addEntry(filter, entry);
					
					// Every column the device returned is cached, but only the requested columns
					// are copied into the result.
					for(int col = 0; col < columnOids.length; col++){
						table.setValueAt(i, col, values.get(columnOids[col]));
					}
				}

				// Only the first matching filter is marked complete.
				AxxCacheFilter [] filters = cache.findMatchingFilters(filter);
				if(filters != null && filters.length > 0){
					AxxCacheFilter f = filters[0];
					f.setCompleteness(true);
				}
			}

			return table;
			}
			else{
				// The cache does not support this table, so the request goes to the device with
				// tableOid, columnOids, rows and context.
				return adapter.getTable(tableOid, columnOids, rows, context);
			}
		
		
	}

	public SnmpTable getIndexTable(String objectId, Object object){
		if(cache.isSupported(objectId) ){
			
			SnmpTable table = new SnmpTable();
			table.addColumn("Index");
			
			// The cached entries of the table supply the indexes; each row holds the part of the
			// entry id after its first dot.
			CachedSNMPIterator iter = (CachedSNMPIterator)cache.getCachedEntries(objectId);
			AxxCacheEntry entry = null;
			String oid;
			String entryIndex;
			boolean isExpired = false;
			
			

			
			if(iter.size() > 0){
				
				int tableCounter = 0;
				
				table.growTo(iter.size());
				
				for(Iterator<String> keys = iter; keys.hasNext();){
					oid = keys.next();
					
					entry = (AxxCacheEntry)cache.getCachedEntry(oid);
					
					// A missing entry means the cached list is stale, so the whole index list is
					// read from the device.
					if(entry == null ){
						isExpired = true;
						break;
					}
					
					
					entryIndex = entry.getId().substring(entry.getId().indexOf('.') + 1);
					
					table.setValueAt(tableCounter, 0, entryIndex);
					tableCounter++;
				}
				
				if(!isExpired){
					return table;
				}
				
			}
			
			// The device's index table replaces the cached view, and each of its rows becomes an
			// entry in the cache.
			SnmpTable completeTable = adapter.getIndexTable(objectId, object);
			if(completeTable.getRowCount() > 0 ){
				
				table.growTo(completeTable.getRowCount());
				
				String filterId = (objectId.indexOf('.') >= 0) ? objectId.substring(0, objectId.indexOf(".")) : objectId;
				SNMPCacheFilter filter = new SNMPCacheFilter(filterId, filterId, null);
				
				for(int i = 0; i < completeTable.getRowCount(); i++){
					entryIndex = (String )completeTable.getValueAt(i, 0);
					
					// These entries hold no column values; getAttributes and getTable then treat
					// them as unfilled and read the columns from the device.
					entry = new AxxCacheEntry(filterId + "." + entryIndex, new HashMap<String, Object>());
					cache.addEntry(filter, entry);
					
					table.setValueAt(i, "Index", entryIndex);
				}
				
				// Every matching filter is marked complete once all indexes are stored.
				AxxCacheFilter[] filters = cache.findMatchingFilters(filter);
				for(int i =0; i  < filters.length; i++){
					AxxCacheFilter f = filters[i];
					f.setCompleteness(true);
				}
				
			}
			
			return table;
			
			
		}
		else{
			return adapter.getIndexTable(objectId, object);
		}
	}
	
	public SnmpTable getIndexTable(String objectId, String index, Object context){
		if(cache.isSupported(objectId) ){
			SnmpTable table = new SnmpTable();
			table.addColumn("Index");

			// A non-empty index gets a leading dot, e.g. "3" becomes ".3" and ".3" is kept; a null
			// index becomes empty.
			if(index != null && index != ""){
				index = index.startsWith(".") ? index : "."+ index; 
			}
			else{
				index = "";
			}
			SNMPCacheFilter cacheFilter = new SNMPCacheFilter(objectId, objectId, null);
			
			// The cache iteration starts at the table name plus index, e.g. "ifEntry.3".
			CachedSNMPIterator iter = (CachedSNMPIterator)cache.getCachedEntries(cacheFilter, objectId + index);
			AxxCacheEntry entry = null;
			String oid;
			String entryIndex;
			boolean isExpired = false;

			if(iter.size() > 0){

				int tableCounter = 0;

				table.growTo(iter.size());

				for(Iterator<String> keys = iter; keys.hasNext();){
					oid = keys.next();

					entry = (AxxCacheEntry)cache.getCachedEntry(oid);

					if(entry == null ){
						isExpired = true;
						break;
					}


					entryIndex = entry.getId().substring(entry.getId().indexOf('.') + 1);

					table.setValueAt(tableCounter, "Index", entryIndex);
					tableCounter++;
				}

				if(!isExpired){
					return table;
				}

			}

			// The device is asked for the full index list without the start index, and the rows
			// are filtered below.
			SnmpTable completeTable = adapter.getIndexTable(objectId, context);
			
			if(completeTable.getRowCount() > 0 ){


				String filterId = (objectId.indexOf('.') >= 0) ? objectId.substring(0, objectId.indexOf(".")) : objectId;
				SNMPCacheFilter filter = new SNMPCacheFilter(filterId, filterId, null);

				int tableCounter = 0;

				// The index is compared without its leading dot, e.g. ".3" as "3"; an empty index
				// stays empty and matches every row.
				String testIndex = (index.indexOf(".") < 0) ? index : index.substring(1); 
				for(int i = 0; i < completeTable.getRowCount(); i++){
					entryIndex = (String )completeTable.getValueAt(i, 0);

					entry = new AxxCacheEntry(filterId + "." + entryIndex, new HashMap<String, Object>());
					cache.addEntry(filter, entry);

					// A row matches when its index equals the requested one or continues it after
					// a dot, so "1" matches "1" and "1.5" but not "10"; with no index every row
					// matches. Every row is cached whether or not it matches.
					if(entryIndex.startsWith(testIndex) &&
						(entryIndex.length() == testIndex.length() || testIndex.length() == 0
					|| entryIndex.length() > testIndex.length() && entryIndex.charAt(testIndex.length()) == '.')){
						// The table grows one row per match, so it ends with exactly the matching
						// rows.
						table.growTo(tableCounter + 1);
						table.setValueAt(tableCounter, "Index", entryIndex);

						tableCounter++;
					}
					
				}

				// The filters are marked complete because every row of the device's list has been
				// cached, not only the matching ones.
				AxxCacheFilter[] filters = cache.findMatchingFilters(filter);
				for(int i =0; i  < filters.length; i++){
					AxxCacheFilter f = filters[i];
					f.setCompleteness(true);
				}

			}

			return table;
			
			
		}
		else{
			// The cache does not support this table, so the device adapter receives the original
			// arguments.
			return adapter.getIndexTable(objectId, index, context);
		}
	}
	
	
	public SnmpTable getIndexTable(String tableOid, SnmpTable prevIndex, String index, Object context){
		if(cache.isSupported(tableOid) ){
			// Example: with BATCH_SIZE 10, a previous table of 12 rows is used here, while one of
			// 9 rows or a null table goes to the simpler overloads below.
			if(prevIndex != null && prevIndex.getRowCount() >= BATCH_SIZE){
				SnmpTable table = null;
				

				if(index != null && index != ""){
					// Only previous rows under the start index are copied into a new table, with
					// the same column name.
					String startIndex = index;
					table = new SnmpTable();
					table.addColumn(prevIndex.getColumnName(0));
					
					
					int tablePos = 0;
					for(int i = 0; i < prevIndex.getRowCount(); i++){ 
						String  ind = (String)prevIndex.getValueAt(i, 0);
						// Previous rows are kept when their index equals the start index or
						// continues it after a dot, so "1" keeps "1.5" but not "10".
						if(ind.startsWith(startIndex) && (ind.length() == startIndex.length()
							|| ind.charAt(startIndex.length()) == '.')){
							table.setValueAt(tablePos++, 0, ind);
						}
					}
				}
				else{
					// Without an index the caller's prevIndex object itself becomes the result, so
					// it is resized and overwritten in place below.
					table = prevIndex;
				}

				// The index gets a leading dot and a null index becomes empty, as in the overload
				// above.
				if(index != null && index != ""){
					index = index.startsWith(".") ? index : "."+ index; 
				}
				else{
					index = "";
				}
				SNMPCacheFilter cacheFilter = new SNMPCacheFilter(tableOid, tableOid, null);

				CachedSNMPIterator iter = (CachedSNMPIterator)cache.getCachedEntries(cacheFilter, tableOid + index);
				AxxCacheEntry entry = null;
				String oid;
				String entryIndex;
				boolean isExpired = false;
				
				if(iter.size() > 0){
					
					// When the cache has as many entries as the previous table has rows, the
					// previous rows are returned without reading any entry.
					if(iter.size() == prevIndex.getRowCount())
						return table;
					
					

					int tableCounter = 0;

					table.growTo(iter.size());
					while(true){
						// next_n(1) yields one oid per step; a missing entry ends the loop and
						// leads to the device read below.
						oid = (String)iter.next_n(1)[0];
						
						
						entry = (AxxCacheEntry)cache.getCachedEntry(oid);

						if(entry == null ){
							isExpired = true;
							break;
						}
						else{
						entryIndex = entry.getId().substring(entry.getId().indexOf('.') + 1);

						table.setValueAt(tableCounter, 0, entryIndex);
						tableCounter++;
						
						if(!iter.hasNext())
							break;
						}
					}

					if(!isExpired){
						return table;
					}

				}

				SnmpTable completeTable = adapter.getIndexTable(tableOid, context);
				// The previous rows are replaced by the device's matching rows.
				table.growTo(0);
				
				if(completeTable.getRowCount() > 0 ){


					String filterId = (tableOid.indexOf('.') >= 0) ? 
							tableOid.substring(0, tableOid.indexOf(".")) :
								tableOid;
					SNMPCacheFilter filter = new SNMPCacheFilter(filterId, filterId, null);

					int tableCounter = 0;

					// The device rows are filtered by the index without its dot, with the same
					// prefix rule as the overload above.
					String testIndex = (index.indexOf(".") < 0) ? index : index.substring(1); 
					for(int i = 0; i < completeTable.getRowCount(); i++){
						entryIndex = (String )completeTable.getValueAt(i, 0);

						entry = new AxxCacheEntry(filterId + "." + entryIndex, new HashMap<String, Object>());
						cache.addEntry(filter, entry);

						if(entryIndex.startsWith(testIndex) &&
							(entryIndex.length() == testIndex.length() || testIndex.length() == 0
						|| entryIndex.length() > testIndex.length() && entryIndex.charAt(testIndex.length()) == '.')){
							table.growTo(tableCounter + 1);
							table.setValueAt(tableCounter, "Index", entryIndex);

							tableCounter++;
						}
						
					}

					AxxCacheFilter[] filters = cache.findMatchingFilters(filter);
					for(int i =0; i  < filters.length; i++){
						AxxCacheFilter f = filters[i];
						f.setCompleteness(true);
					}

				}

				return table;
				
			}
			else
			{
				// A null index goes to the overload that lists every index; otherwise the start
				// index is passed on.
				if (index == null)
					return getIndexTable(tableOid,context);
				else
					return getIndexTable(tableOid, index, context);
			}
		}
		else{
			// The cache does not support this table, so the device adapter receives all four
			// arguments.
			return adapter.getIndexTable(tableOid, prevIndex, index, context);
		}

	}

	/**
	 * Same as the four-argument form with no start index.
	 */
	public SnmpTable getIndexTable(String entryOid, SnmpTable prevIdx, Object context) {
		return getIndexTable(entryOid, prevIdx, null, context);
	}
	
	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start,
			Object context) {
		// Supported tables are first filled by getTable, which stores the rows in the cache, and
		// then wrapped in a CachedSNMPIterator over the table's filter.
		if(cache.isSupported(tableOID)){
			SnmpTableIterator iter = null;
			// The empty literal passed by the overloads below is the same interned string, so
			// their calls take this branch.
			if(startIndex == ""){
				// start is passed to getTable as its row limit.
				SnmpTable table  = getTable(tableOID, columnOIDs,start, context);
				
				iter = new CachedSNMPIterator(cache, new SNMPCacheFilter(tableOID, tableOID, null), table);
				
			}
			else{
				SnmpTable table = getTable(tableOID, columnOIDs, startIndex, start, context);
				
				iter = new CachedSNMPIterator(cache, new SNMPCacheFilter(tableOID, tableOID, null), table);
			}
			return iter;
		}
		else{
			// Tables the cache does not support are handed to the wrapped adapter, which must be
			// an AbstractSnmpAdapter for this cast.
			return ((AbstractSnmpAdapter)adapter).getSnmpTableIterator(tableOID, columnOIDs, startIndex, start, context);
		}
		
	}
	
	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, int start, Object context) {
		return getSnmpTableIterator(tableOID, columnOIDs, "", start, context);
	}

	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, Object context) {
		return getSnmpTableIterator(tableOID, columnOIDs, startIndex, 0, context);
	}

	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, Object context) {
		return getSnmpTableIterator(tableOID, columnOIDs, "", 0, context);
	}
	
	
	public void handleNotification(Notification notification, Object handback){
		Object notifSource = notification.getSource();
		
		// Only notifications whose source is a MOID affect the cache; any other source is ignored.
		if(notifSource instanceof MOID){
			
			// Support is checked on the MOID's class name, not on its object id.
			if(!cache.isSupported(((MOID)notifSource).getClassname())){
				return;
			}
				
			String oid = ((MOID)notifSource).getObjectId().toString();
			
			AxxCacheEntry cacheEntry = cache.findMatchingEntry(oid);
			
			// An object id without a colon is ignored, even if a cache entry matched it.
			int idx = oid.indexOf(":");
			
			if(idx == -1){
				return;
			}	
			
			if(cacheEntry != null){
				// An attribute change invalidates the entry, and a deletion removes it; any other
				// type leaves an existing entry unchanged.
				if(notification instanceof AVCNotification){
					cache.invalidate(oid);
				}
				else if(notification instanceof ODNotification){
					cache.removeEntry(cacheEntry);
				}
			}
			else{
				// With no cached entry, the text before the first colon is used as the filter id
				// to match against.
				String filterId = oid.substring(0, idx);
				
				AxxCacheFilter [] matchingFilters = cache.findMatchingFilters(new SNMPCacheFilter(filterId, oid, null));
				
				// A creation notification marks every matching filter incomplete.
				if(matchingFilters.length > 0  &&  notification instanceof OCNotification){
					for(int i =0; i  < matchingFilters.length; i++){
						SNMPCacheFilter f =(SNMPCacheFilter) matchingFilters[i];
						f.setCompleteness(false);
					}			
				}
			}
			
		}
	}
	
	/**
	 * Notifications are handled one by one, in list order.
	 */
	public void handleNotifications(List<Notification> notifications,Object handback){

		Iterator<Notification> iter = notifications.iterator();
		
		while(iter.hasNext()){
			handleNotification(iter.next(), handback);
		}
	}

	/**
	 * Observable updates are ignored.
	 */
	public void update(Observable o, Object arg) {
		return;
	}

	// The methods below delegate to the wrapped adapter
	
	public void addTrapListener(TrapListener trapListener) {
		adapter.addTrapListener(trapListener);
	}

	public void removeTrapListener(TrapListener trapListener) {
		adapter.removeTrapListener(trapListener);

	}

	public void verifyTrapReceiver() throws Exception {
		adapter.verifyTrapReceiver();
	}
	
	public String getType() {
		return adapter.getType();
	}
	
	public void scanNetwork(String ipMask,
            String oid, String community,
            int retries, int timeout,
            ScanListener listener,
            Object handback)
	{
		adapter.scanNetwork(ipMask, oid, community, retries, timeout, listener, handback);
	}
	
	public synchronized void cancelScan(ScanListener listener)
	{
		adapter.cancelScan(listener);
	}

	public void setDebugLevel(Priority lvl) {
		adapter.setDebugLevel(lvl);
	}

	public void setDebugCategoryName(String name) {
		adapter.setDebugCategoryName(name);
		
	}

	public Priority getDebugLevel() {
		return adapter.getDebugLevel();		
	}

	public String getDebugCategoryName() {
		return adapter.getDebugCategoryName();		
	}

	public boolean isConnected() {
		return adapter.isConnected();		
	}

	public void setConfig(SnmpProperties config) {
		adapter.setConfig(config);
	}

	public SnmpProperties getConfig() {
		return adapter.getConfig();		
	}

	public void setTrapsEnabled(boolean enabled) {
		adapter.setTrapsEnabled(enabled);
	}

	public boolean getTrapsEnabled() {
		return adapter.getTrapsEnabled();		
	}

	public void shutdown() {
		// The device adapter is shut down first, and then the cache is closed through the factory.
		adapter.shutdown();
		ServiceLocator locator = ServiceLocator.getInstance();
		CacheFactory cf = (CacheFactory)locator.lookup("CacheFactory", false);
		// The cache is closed by the adapter's IP alone; if no factory is found, the close is
		// skipped.
		if(cf != null){
			cf.closeCache(getIp());
		}
		
	}

	public String getCommunity() {
		return adapter.getCommunity();		
	}

	public void setCommunity(String s) {
		adapter.setCommunity(s);				
	}

	/**
	 * shutdown uses this IP to close the cache.
	 */
	public String getIp() {
		return adapter.getIp();		
	}
	
	public String getMappingType() {
		return adapter.getMappingType();		
	}


    public int getRetries()
    {
        return adapter.getRetries();
    }


    public int getTimeout()
    {
        return adapter.getTimeout();
    }

	
	public void setPingEnabled(boolean enabled) {
		adapter.setPingEnabled(enabled);
	}
	
	/**
	 * @see no.dravivio.il.snmp.SnmpAdapter#setStatisticsEnable(boolean)
	 */
	public void setStatisticsEnable(boolean enabled)
	{
		adapter.setStatisticsEnable(enabled);
	}

	/**
	 * @see no.dravivio.il.snmp.SnmpAdapter#isStatisticsEnabled()
	 */
	public boolean isStatisticsEnabled()
	{
		return adapter.isStatisticsEnabled();
	}
	
	/**
	 * @see no.dravivio.il.snmp.SnmpAdapter#getStatistics()
	 */
	public String getStatistics()
	{
		return adapter.getStatistics();
	}

	public String getSerialNumber() {
		return adapter.getSerialNumber();
	}	

	public void addIpAlias(String ip) {
		adapter.addIpAlias(ip);
	}
	
	public void removeIpAlias(String ip) {
		adapter.removeIpAlias(ip);
	}
	
	public Set getIpAliases() {
		return adapter.getIpAliases();
	}

	public void setIpAliases(Set ipAliases) {
		adapter.setIpAliases(ipAliases);
	}
	
	public void handlePingReport(PingReport report) {
		adapter.handlePingReport(report);
	}
	
	/**
	 * Add a pingReportListener to the list of same.
	 * @param pingReportListener the pingReportListener to be added.
	 */
	public void addPingReportListener(PingReportListener pingReportListener)
	{
		adapter.addPingReportListener(pingReportListener);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.il.snmp.SnmpAdapter#setAccessHelper(no.dravivio.common.netw.IPAccessHelper)
	 */
	public void setAccessHelper(IPAccessHelper accessHelper)
	{
		adapter.setAccessHelper(accessHelper);		
	}

	/* (non-Javadoc)
	 * @see no.dravivio.il.snmp.SnmpAdapter#getRootMoid()
	 */
	public MOID getRootMoid()
	{
		return adapter.getRootMoid();
	}
	

	/* (non-Javadoc)
	 * @see no.dravivio.il.snmp.SnmpAdapter#setRootMoid(no.dravivio.mgt.MOID)
	 */
	public void setRootMoid(MOID root)
	{
		adapter.setRootMoid(root);		
	}

	public SnmpTable getIndexTable(String tableOid, String columnName, String startIndex, Object context) {
		return null;
	}

	public SnmpTable getIndexTable(String tableOid, String[] columnNames, String startIndex, Object context) {
		return null;
	}

	public SnmpValueConverter getConverter(){
		return adapter.getConverter();
	}

}
