package no.dravivio.il.snmp.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.cache.AxxCacheEntry;
import no.dravivio.common.cache.AxxCacheFilter;
import no.dravivio.common.cache.Cache;
import no.dravivio.common.cache.CachedIterator;
import no.dravivio.common.config.ConfigContainer;

/**
 * See SnmpCacheHandler
 */
//TODO - Should implement AxxCacheManager through AxxCache
public class SNMPCache implements Cache{
	
	String id = "";
	/**
	 * Holds all cache entries, key is filterString, value is AxxCacheEntry 
	 */
	Map entries;
	/**
	 * Caching of AxxCacheFilters discussed here:
	 * The item in the Map is a filter to a collection of filter criterias based on it
	 * e.g: ifDescr.500/ifAdminStatus.1 will have collection of ifDescr.500/ifAdminStatus.1 and  ifDescr.500.
	 * Please note that AxxCacheFilter could be very handy, but really not completely adopted for SNMP's OID handling.
	 */
	Map filtered;
		
	//stats
	long requests = 0;
	long hits = 0;
	int size = 0;
	
	String eqType = "";	
	long ttl = 3600000;	
	long maxSize = 100;
	
	Map supportedOIDS = new HashMap();	
	String supportedOIDString = "";
	Map oidToTable = new HashMap();
	
	/**
	 * Config strings
	 */
	private static final String KEY_CACHE_EQ_ID = "CACHE_EQ_ID";
	private static final String KEY_CCC_ENTRY_TTL = "CCC_ENTRY_TTL";
	/**
	 * Uncached config parameters
	 */
	Map uncachedAttributes = new HashMap();

	public SNMPCache(String id, ConfigContainer config){		
		this.entries = new HashMap();
		this.filtered = new HashMap();
		setId(id);
		setConfig(config);			
	}
	

	/**
	 * Reads the map stored under the config's own id. Nested HashMap values are supported OIDs
	 * with a TTL string under CCC_ENTRY_TTL; all other values are ignored here.
	 */
	private void setConfig(ConfigContainer config) {
        String cfgEntriesId = config.getId().getId();
        Map configEntries = (HashMap) config.get(cfgEntriesId);
		if (configEntries != null){
			eqType = (String)configEntries.get(KEY_CACHE_EQ_ID);
			
			Iterator iter = configEntries.keySet().iterator();
			while (iter.hasNext()){
				String key = (String)iter.next();
				/**
				 * Check if object is a Map, then it is supported OID
				 * We assume that all other values are XXX_ATTRIBUTE strings
				 */
				if (configEntries.get(key) instanceof HashMap){
					Map values = (HashMap)configEntries.get(key);
					String ttl = (String)values.get(KEY_CCC_ENTRY_TTL);
					synchronized (entries) {
						supportedOIDS.put(key, ttl);	
					}
					
					// Builds a display list for getCacheInfo; keys "a" and "b" give "a, b, ", and
					// the trailing ", " is cut after the loop.
					supportedOIDString = supportedOIDString + key + ", ";
					/**
					 * Entry keys with values hold the uncached attributes
					 */
					if (key.indexOf("Entry")>= 0 && values.size() > 0){					
					    uncachedAttributes.put(key, values);
					}
				}
			}						
		}
		if (supportedOIDString.indexOf(",") >= 0)
			supportedOIDString = supportedOIDString.substring(0, supportedOIDString.lastIndexOf(","));		
	}	

	public Object getCacheId() {	
		return id;
	}
	
    public int getCacheSize() {		
		return size;
	}
    
    public String getCacheInfo() {		
		return "Equipment : " + eqType + "  Supported MIB : " + supportedOIDString;
	}
    /**
     * ttl is kept in milliseconds but reported in seconds: the default 3600000 gives 3600.
     */
    public long getCacheTTL() {		
		return ttl / 1000;
	}

	/**
	 * An expired entry is removed from both maps and reported as a miss. Only a live entry counts
	 * as a hit, but every call counts as a request.
	 */
	public Object getCachedEntry(Object entryKey) {		
		requests++;
		AxxCacheEntry entry = null;

		synchronized (entries) {
			entry = (AxxCacheEntry)entries.get(entryKey);			
		}

		if (entry != null && !entry.isExpired()){
			entry.accessed();
			hits++;
		}else if (entry != null && entry.isExpired()){
			removeEntry(entry);
			entry = null;
		}

		return entry;
	}

    public Object getCachedAttribute(String entryId, String attribute) {
		requests++;
		AxxCacheEntry entry = null;

		synchronized (entries) {
			entry = (AxxCacheEntry)entries.get(entryId);
		}

		if (entry == null)
			return null;

		/**
		 * Check if we should return null because of uncachable attribute
		 */
		String oid = entryId.indexOf(".") < 0 ? entryId : entryId.substring(0, entryId.indexOf("."));
		// An attribute configured as uncached is never served from the cache, even when the entry
		// holds it.
		if (uncachedAttributes.get(oid) != null && ((HashMap)uncachedAttributes.get(oid)).get(attribute) != null)			
				return null;
		
		hits++;
		entry.accessed();
		return entry.getValues().get(attribute);
	}
    
    public Map getCachedAttributes(String entryId) {
		requests++;
		AxxCacheEntry entry = null;		
		synchronized (entries) {
			entry = (AxxCacheEntry)entries.get(entryId);
		}

		if (entry == null)
			return new HashMap();
		Map values = entry.getValues();
		
		String oid = entryId.indexOf(".") < 0 ? entryId : entryId.substring(0, entryId.indexOf("."));

		// Callers see the uncached set under the "UNCACHED" key, next to the real attribute
		// values.
		if (uncachedAttributes.get(oid) != null)
		    values.put("UNCACHED", (HashMap)uncachedAttributes.get(oid));
		hits++;
		entry.accessed();		
		return values;
		
	}
    
    /**
     * Returns an empty map on a miss, and also when fewer values are cached than attributes are
     * asked for. The UNCACHED key counts toward that size.
     */
    public Map getCachedAttributes(String entryId, String[] attributes) {		

		Map values = getCachedAttributes(entryId);
		
		//error in retrieving
		if (values.size()==0)
			return values;
		if (values.size() < attributes.length)
			return new HashMap();
		
		Map newValues = new HashMap();
		
		String oid = entryId.indexOf(".") < 0 ? entryId : entryId.substring(0, entryId.indexOf("."));
		

		/**
		 * Ensure that we only return values that are wanted.
		 * If we miss just one value we return empty map
		 * Check and add UNCACHED if necessary
		 */
		if (uncachedAttributes.get(oid) != null){
			Map uncached = (HashMap)uncachedAttributes.get(oid);
			for (int i = 0; i < attributes.length; i++) {
				/**
				 * Property can be of type 'NameDeviation.3' next time
				 */
				String attName = attributes[i];
				// An attribute such as "NameDeviation.3" is looked up by its base name but
				// returned under the full requested name.
				if (attName.indexOf('.')>=0)
				    attName = attName.substring(0, attName.indexOf('.'));

				// A single missing attribute that is not configured as uncached makes the whole
				// result empty, so the caller refetches everything.
				if (values.get(attName) == null && uncached.get(attName) == null){
					//	miss one, return empty
					return new HashMap();
				} else if (uncached.get(attName)==null)
					newValues.put(attributes[i], values.get(attName));
				else
					newValues.put(attributes[i], "UNCACHED");
			}			
		}else{
			// Without uncached config no check for missing attributes is made, so absent ones map
			// to null.
			for (int i = 0; i < attributes.length; i++) {				
					newValues.put(attributes[i], values.get(attributes[i]));
			}						
		}
		
		return newValues;
    } 
	/**
	 * The key is trimmed to the part before its first dot to build the filter. An unknown or
	 * incomplete filter yields an iterator with no cache and no entries.
	 */
	public CachedIterator getCachedEntries(String entryKey) {
		
		requests++;		

		ArrayList cE = new ArrayList();
		String oid = entryKey.indexOf(".") < 0 ? entryKey : entryKey.substring(0, entryKey.indexOf("."));

		SNMPCacheFilter filter = new SNMPCacheFilter(oid, entryKey, null);
		Map filters = getFiltered(filter);
		
		if (filters == null || !filter.isComplete()){
			return new CachedSNMPIterator(null,null,(AxxIterator)null);
		}

		hits++;				
		Iterator keys = filters.keySet().iterator();
		while (keys.hasNext()){
			String key = (String)keys.next();
			synchronized (entries) {
				((AxxCacheEntry)entries.get(key)).accessed();
			}
			cE.add(key);			
		}
		return new CachedSNMPIterator(this, filter, new AxxIteratorWrapper(cE));
	}
    
	public CachedIterator getCachedEntries(AxxCacheFilter filter) {
 		//TODO - Adjust to remove SNMPCacheFilter
		requests++;		
		
		ArrayList cE = new ArrayList();
		Map filters = getFiltered((SNMPCacheFilter)filter);

		if (filters == null || !filter.isComplete()){
			return new CachedSNMPIterator(null,null,(AxxIterator)null);
		}

		hits++;				
		Iterator keys = filters.keySet().iterator();
		while (keys.hasNext()){
			String key = (String)keys.next();
			synchronized (entries) {
				((AxxCacheEntry)entries.get(key)).accessed();
			}
			cE.add(key);			
		}
		return new CachedSNMPIterator(this, (SNMPCacheFilter)filter, new AxxIteratorWrapper(cE));

	}
	
	/**
	 * Returns only the cached entries that continue from fromOid.
	 */

    public CachedIterator getCachedEntries(AxxCacheFilter filter, String fromOid) {
		requests++;		
		
		ArrayList cE = new ArrayList();
		Map filters = getFiltered((SNMPCacheFilter)filter);

		if (filters == null || !filter.isComplete()){
			return new CachedSNMPIterator(null,null,(AxxIterator)null);
		}

		hits++;				
		Iterator keys = filters.keySet().iterator();
		while (keys.hasNext()){
			String key = (String)keys.next();
			synchronized (entries) {
				((AxxCacheEntry)entries.get(key)).accessed();
			}
			if (SNMPCacheFilter.isContinuation(fromOid, key))
				cE.add(key);
		}
		return new CachedSNMPIterator(this, (SNMPCacheFilter)filter, new AxxIteratorWrapper(cE));

	}

	
	
	/**
	 * Should look for a filter for input filter
	 */
	private Map getFiltered(SNMPCacheFilter filter) {

		Map filters = null;
		
		synchronized (filtered) {
			if (filter.isComplete() && filtered.get(filter) != null)
				return (Map)filtered.get(filter);

			Iterator iter = filtered.keySet().iterator();
			while (iter.hasNext()){
				SNMPCacheFilter f = (SNMPCacheFilter)iter.next(); 
				if (f.compareTo(filter) == 0 && f.isComplete()){
					filter.setCompleteness(true);
					return (Map)filtered.get(f);
				}
			}
			iter = filtered.keySet().iterator();
			while (iter.hasNext()){
				SNMPCacheFilter f = (SNMPCacheFilter)iter.next();
				if (f.compareTo(filter) > 0 && f.isComplete()){
					/**
					 * This new added filter is covered by the found filter, which is complete
					 */
					Map allFilters = (Map)filtered.get(f);
					filters = new HashMap();
					Iterator it = allFilters.keySet().iterator();
					
					//copy the ids the new filter selects to new filters object
					while (it.hasNext()){
						String key = (String)it.next();
						if (filter.compareTo(new SNMPCacheFilter(filter.getOID(), key, null)) >= 0)
							filters.put(key, key);
					}
					filter.setCompleteness(true);
					/**
					 * Save this filter
					 */
					filtered.put(filter, filters);
					break;
				}
			}
			return filters;
		}
	}
	
	public void init() {
	}

	public void invalidate(Object entryKey) {
		synchronized (entries) {
			AxxCacheEntry entry = (AxxCacheEntry)entries.get(entryKey);
			if (entry != null)
				entry.setInvalid();			
		}
	}

	public synchronized void reload(Object entryKey) {
	}

	public void flush() {		
		synchronized (entries) {
			entries.clear();
			filtered.clear();
		}
	}

	public synchronized void notificationsDetected(boolean value) {
	}

	/**
	 * Scans every stored filter, so the cost grows with the number of filters.
	 */
	public AxxCacheFilter[] findEntryFilters(AxxCacheEntry entry) {
		AxxCacheFilter[] filtersFound = new AxxCacheFilter[0];
		String filterString = entry.getId();

		Vector filters = new Vector();

		/**
		 * Search all searched filters for our entry id
		 */
		synchronized (filtered) {

			Iterator iter = filtered.keySet().iterator();
			while (iter.hasNext()){
				AxxCacheFilter key = (AxxCacheFilter)iter.next();
				if (((HashMap)filtered.get(key)).containsKey(filterString)){
					filters.add(key);
				}			
			}}
		
		if (filters.size() > 0){
			filtersFound = new AxxCacheFilter[filters.size()];
			filters.copyInto(filtersFound);
		}

		return filtersFound;	
	}

	/**
	 * A filter matches when it compares greater than or equal to filterToMatch.
	 */
	public AxxCacheFilter[] findMatchingFilters(AxxCacheFilter filterToMatch){
		AxxCacheFilter[] filtersFound = new AxxCacheFilter[0];

		Vector filters = new Vector();

		synchronized (filtered) {

			Iterator iter = filtered.keySet().iterator();
			while (iter.hasNext()){
				AxxCacheFilter key = (AxxCacheFilter)iter.next();
				if (key.compareTo(filterToMatch) >= 0){
					filters.add(key);
				}			
			}}
		
		if (filters.size() > 0){
			filtersFound = new AxxCacheFilter[filters.size()];
			filters.copyInto(filtersFound);
		}

		return filtersFound;			
	}
	
	/**
	 * An exact key match wins. Otherwise a stored key matches when its compacted form expands to
	 * entryId.
	 */
	public AxxCacheEntry findMatchingEntry(String entryId) {
		synchronized (entries) {
			AxxCacheEntry match = (AxxCacheEntry)entries.get(entryId);
			if (match != null)
				return match;

			Iterator iter = entries.keySet().iterator();
			while (iter.hasNext()){
				String oid = (String)iter.next();
				/* Remove ending zeros and see if there's a match anyway..	
				 * Maybe we have oid 1.3.6.2.3.4.0, but stored 1.3.6.2.3.1.4.0 for the same object
				 */
				if (!entryId.equals(expandOid(oid)))
					continue;

				return (AxxCacheEntry)entries.get(oid);
			}
		}
		return null;
	}

	/**
	 * Text up to and including the first ':' is kept as is. In the rest, a '0' that is followed by
	 * a digit and does not sit inside a number started by a nonzero digit becomes a '.' separator.
	 * Example: "1.0203" gives "1.2.3", while "1.103" and "2.0.0" stay unchanged.
	 */
	private String expandOid(String oid) {
		int oidIndex = oid.indexOf(":")+1;		
		String expandedOid = oid.substring(0, oidIndex);
		boolean isNumber = false;

		for (int index = oidIndex; index < oid.length(); index++) {
			/**
			 * Check if zeros are used in expansion, and not to represent a number,
			 * if so skip it.
			 */
			if (index < oid.length()-1 && oid.charAt(index) == '0' && oid.charAt(index+1) != '.' && isNumber == false){

				/**
				 * If last digit was a zero we don't replace it
				 * If not, we have for instance 2.0.0 -> 2..0
				 */
				if (expandedOid.charAt(expandedOid.length()-1) != '.')
					expandedOid += ".";

			}else{
				/**
				 * Okay, add to expanded oid
				 */
				expandedOid += oid.charAt(index);
				
				if (oid.charAt(index) == '.'){
					/**
					 * This number is complete and we've added all necessary numbers to expanded oid
					 */
					isNumber = false;
				}else if (oid.charAt(index) != '0' && (index == 0 || oid.charAt(index - 1) == '.')){
					/**
					 * If previous is not number and current is other than zero we must skip
					 * numbers greater than zero
					 * e.g. .1.1. must first skip the two ones (11-11) to avoid 3 ones.
					 * We stop skipping when we get dot or zero (zero could also be a number by itself!) 
					 */
					isNumber = true;
				}					

			}
		}		
		return expandedOid;
	}		
	
	/**
	 * Holds the entries lock while taking the filtered lock. Code that nests the two locks must
	 * take them in the same order to avoid deadlock.
	 */
	public void addEntry(AxxCacheFilter filter, AxxCacheEntry entry) {
		//TODO - Should this also be added to parent constraints?
		//can the same attribute be added WITHOUT notifications?
		synchronized (entries) {
			Map values = entry.getValues();
			String entryId = entry.getId();

			// Counts only new ids, so replacing an entry keeps size unchanged.
			if (!entries.containsKey(entryId))
				size++;
			/**
			 * Manually add 'TimeToLive' parameter
			 */			

			String oid = ((SNMPCacheFilter)filter).getOID();
			// The TTL lookup uses the part before the first dot of the filter OID.
			if (oid.indexOf(".") > 0)
				oid = oid.substring(0, oid.indexOf("."));
			
			Long ttl = null;
			// Any failure, including an OID without a configured TTL (parseLong on null), falls
			// back to 60.
			try{
				ttl = new Long(Long.parseLong((String)this.supportedOIDS.get(oid)));
			}catch (Throwable t) {
				ttl = new Long(60);
			}
			values.put("TimeToLive", ttl);


			/**
			 * Remove uncached values
			 */
			if (uncachedAttributes.get(oid) != null){
				Map uncached = (HashMap)uncachedAttributes.get(oid);
				
				Iterator iter = uncached.keySet().iterator();
				while (iter.hasNext()){
					String attId = (String)iter.next();
					values.remove(attId);
				}
			}	
			
			
			/**
			 * Overwrite with new values (even if this equals the old entry)
			 */
			entry = new AxxCacheEntry(entryId, values);					

			synchronized (filtered) {

				// Both branches add the entry id to every stored filter that compares greater than
				// or equal to this one. Those filters are marked incomplete, so later lookups
				// through them are treated as misses until they are complete again.
				if (filtered.get(filter) == null && !filtered.containsKey(filter)){
					/**
					 * There is no filter match for this filter, we have to add this
					 */

					AxxCacheFilter[] matchingFilters = findMatchingFilters(filter);

					/**
					 * Add the entry to all matching filters. There might be a more specific filter here.
					 */
					if (matchingFilters.length > 0){
						for (int i = 0; i < matchingFilters.length; i++) {
							Map filteredEntry = (HashMap)filtered.get(matchingFilters[i]);
							filteredEntry.put(entry.getId(), entry.getId());
							matchingFilters[i].setCompleteness(false);
						}
					}
					/**
					 * Add this Filter to Map of entries
					 */
					Map newEntry = new HashMap();
					newEntry.put(entry.getId(), entry.getId());
					filtered.put(filter, newEntry);
					entries.put(entry.getId(), entry);
				}else{

					AxxCacheFilter[] matchingFilters = findMatchingFilters(filter);
					/**
					 * Add the entry to all matching filters. There might be a more specific filter here.
					 */
					if (matchingFilters.length > 0){
						for (int i = 0; i < matchingFilters.length; i++) {
							Map filteredEntry = (HashMap)filtered.get(matchingFilters[i]);
							filteredEntry.put(entry.getId(), entry.getId());
							matchingFilters[i].setCompleteness(false);
						}
					}
					entries.put(entry.getId(), entry);					
				}


			}
		}
	}

	/**
	 * Removes the id from every filter holding it and marks those filters incomplete before
	 * dropping the entry. The two locks are taken one after the other, not nested.
	 */
	public void removeEntry(AxxCacheEntry entry) {		
		/**
		 * We have to search for all filters for this specific entry and remove matching entries
		 */

		if (entry != null) {			
			AxxCacheFilter[] filters = findEntryFilters(entry);
			
			if (filters.length > 0){
				synchronized (filtered) {
					for (int i = 0; i < filters.length; i++) {
						((Map)filtered.get(filters[i])).remove(entry.getId());
						filters[i].setCompleteness(false);
					}
				}
			}

			synchronized (entries) {
				entries.remove(entry.getId());
			}
			// Decremented for any non-null entry, even one that was no longer stored.
			size--;
		}
	}
	
	private void setId(String id) {
		this.id = id;
	}

	public double hitRatio(){
		// With no requests yet this is 0.0/0, which gives NaN.
		return hits*1.0d/requests;
	}

	/**
	 * True when entryId is a supported OID of the config or continues one, as "ifEntry.3" and
	 * "ifEntry:3" continue "ifEntry".
	 */
	public boolean isSupported(String entryId) {
		synchronized (entries) {
			for (Iterator iter = supportedOIDS.keySet().iterator(); iter.hasNext();)
				if (SNMPCacheFilter.isContinuation((String)iter.next(), entryId))
					return true;
		}
		return false;
	}

	//return a new map so that changes to it are not made on the cache's own map
	public Map getAllEntries() {		
		Map allEntries = new HashMap();
		synchronized (entries) {
			allEntries.putAll(entries);
		}
		
		return allEntries;		
	}	
	/**
	 * With minRTL > 0, every entry whose right-to-live is below minRTL is returned unsorted and
	 * numberOfEntriesToFind is ignored. Otherwise up to numberOfEntriesToFind entries are kept in
	 * ascending right-to-live order.
	 */
	public List getMostVolatileEntries(long numberOfEntriesToFind, double minRTL) {		
		/**
		 * We will first have to order entries in a vector of maximum size eletmentsWanted
		 * Store here, fill them up, then return as List
		 */
		
		Vector volatileEntries = new Vector();
		AxxCacheEntry firstEntry = null;
		AxxCacheEntry lastEntry = null;
		double frtl = 0, lrtl = 0, rtl;

		synchronized (entries) {
		
		Iterator iter = entries.values().iterator();

		while(iter.hasNext()){			
			if (minRTL > 0){
				AxxCacheEntry entry = (AxxCacheEntry)iter.next();
				if (entry.getRightToLive() < minRTL)
					volatileEntries.add(entry);
				continue;
			}

			AxxCacheEntry entry = (AxxCacheEntry)iter.next();
			if (volatileEntries.size() > 0){

				rtl = entry.getRightToLive();
				/**
				 * First in list?
				 */
				if (rtl <= frtl){
					volatileEntries.insertElementAt(entry, 0);
					/**
					 * Check to remove last
					 */
					firstEntry = entry;
					frtl = firstEntry.getRightToLive();
					if (volatileEntries.size() > numberOfEntriesToFind){
						volatileEntries.remove(volatileEntries.size()-1);
						lastEntry = (AxxCacheEntry)volatileEntries.lastElement();
						lrtl = lastEntry.getRightToLive();						
					}
				}else if (rtl >= lrtl){
					// When the list is full, an entry at or above the current last one is dropped.
					if (volatileEntries.size() < numberOfEntriesToFind){
						/**
						 * Last in list?
						 */
						volatileEntries.add(entry);
						lastEntry = entry;
						lrtl = lastEntry.getRightToLive();
						
					}
				}else if (rtl > frtl && rtl < lrtl){					
					/**
					 * Should check from 1 on, because first element is smaller than rtl
					 */
					int position = 0;
					for (int i = 1; i < volatileEntries.size(); i++) {
						if (((AxxCacheEntry)volatileEntries.get(i)).getRightToLive() > rtl){
							/**
							 * Wanted position found, break
							 */
							position = i;
							break;
						}
					}					
					volatileEntries.insertElementAt(entry, position);
					if (volatileEntries.size() > numberOfEntriesToFind){
						volatileEntries.remove(volatileEntries.size()-1);
						lastEntry = (AxxCacheEntry)volatileEntries.lastElement();
						lrtl = lastEntry.getRightToLive();						
					}
				}
			}else{
				/**
				 * Only one element, it is first and last
				 */
				volatileEntries.add(entry);
				firstEntry = entry;
				lastEntry = entry;
				frtl = firstEntry.getRightToLive();
				lrtl = lastEntry.getRightToLive();				
			}
		}		
		}
		return volatileEntries;
	}	
	public List getExpiredEntries() {
		Vector expiredEntries = new Vector();
		synchronized (entries) {
			Iterator iter = entries.values().iterator();
			while(iter.hasNext()){			
				Object nextEntry = iter.next();
				if (nextEntry != null){
					AxxCacheEntry entry = (AxxCacheEntry)nextEntry;
					if (entry.isExpired())
						expiredEntries.add(entry);
				}
			}
		}


		return expiredEntries;
	}	
	public Map getFilters() {
		Map rc = new HashMap();
		synchronized (filtered) {
			rc.putAll(filtered);
		}
		return rc;
	}	
	//return shallow copy
	public Map getEntries() {
		Map rc = new HashMap();
		synchronized (entries) {
			rc.putAll(entries);
		}
		return rc;
	}

    /**
     * Returns the uncachable attributes for the given entry Key. An empty list is returned if there are none.
     *
     * @param entryKey - The key of the object that holds the uncachable attributes. Should NOT contain config id-parts!
     * @return a list, possibly empty, of uncachable attributes
     */
	public List getUncachableAttributes(String entryKey) {
	    String cfgKey = extractConfigurationKey(entryKey);
        Map uncached = (Map)uncachedAttributes.get(cfgKey);
        if (uncached != null && uncached.size() > 0){
            List rc = new ArrayList();
            rc.addAll(uncached.keySet());
            return rc;
        }
        return Collections.EMPTY_LIST;
    }
    /**
     * Uses the same first-dot rule as the lookups above: "ifDescr.500" gives "ifDescr".
     */
    protected String extractConfigurationKey(String entryKey) {
        return entryKey.indexOf(".") < 0 ? entryKey : entryKey.substring(0, entryKey.indexOf("."));
    }
}
