/*
 * Puts a read-through cache in front of another SnmpAdapter: single values, index tables and
 * tables are looked up in the ehcache cache that SnmpCacheHandler picks for the oid, and only a
 * miss calls the wrapped adapter, whose result is then stored. Each cache has a
 * ReentrantReadWriteLock in rwlMap, keyed by cache name, and with the enhanced cache on, oids in
 * the default cache get their own lock keyed by the oid. Reads hold read locks, a miss trades the
 * read lock for the write lock and checks again, and sets hold write locks while they call the
 * device and evict. The remaining methods pass straight through to the wrapped adapter.
 */
package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.il.snmp.cache.SnmpCacheHandler;
import no.dravivio.im.common.ComProperties;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Priority;

/**
 * Wraps an SnmpAdapter and caches its read results in the ehcache caches chosen
 * by SnmpCacheHandler for each oid. Each cache is guarded by its own read/write lock.
 * All network work is delegated to the wrapped adapter.
 */
public class SimplifiedCachedSNMPAdapter implements SnmpAdapter {

    private static final Log log = LogFactory.getLog(SimplifiedCachedSNMPAdapter.class);

    /**
     * Static, so the value read from the profile by the most recently built instance applies to
     * every instance; it decides in addLock whether default-cache oids get per-oid locks.
     */
    private static boolean enableEnhancedCache = true;

    /**
     * Read once when the class loads, so later changes to the log level do not turn the timing
     * lines printed to standard output on or off.
     */
    private static final boolean enablePrintOut = log.isDebugEnabled();

    /**
     * Instance-wide lock whose write half serializes setAttribute and setAttributes; reads never
     * take it.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    /**
     * Lock per cache name, filled in the constructor from the caches the CacheManager knows at
     * that point, plus per-oid entries added by addLock. A concurrent map lets addLock add entries
     * while other threads look them up.
     */
    private ConcurrentHashMap<String, ReentrantReadWriteLock> rwlMap = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

    private final Lock write = rwl.writeLock();

    private SnmpAdapter adapter;

    private SnmpCacheHandler cacheHandler;

    /**
     * The wrapped adapter must be an AbstractSnmpAdapter, since it is cast to one for
     * SnmpCacheHandler; only caches already registered with the CacheManager get a lock here.
     */
    public SimplifiedCachedSNMPAdapter(SnmpAdapter adapterIn, String eqType, ComProperties props) {
        adapter = adapterIn;
        
        cacheHandler = new SnmpCacheHandler((AbstractSnmpAdapter) adapter, eqType);
        
        CacheManager cm = CacheManager.getInstance();
        String[] allCacheNames = cm.getCacheNames();
        for (String cacheName : allCacheNames) {
        	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        	rwlMap.put(cacheName, lock);
        }
        // A missing property leaves the static flag as it was, and it starts out true.
        String enable = ApplicationRunner.getCurrentProfile().getProperty("EnableEnhancedSnmpCache");
        if(enable != null) enableEnhancedCache = Boolean.valueOf(enable);
    }

    public SnmpAdapter getAdapter() {
        return adapter;
    }

    // With the enhanced cache, entries of the default cache get a lock per oid
    private String addLock(String oid, String originalCacheName) {
    	// putIfAbsent keeps the first lock made for an oid, so threads racing on the same oid
    	// share one lock and the loser's new lock is dropped. The return value is the rwlMap key
    	// to use: the oid itself, or else the default cache name, so that all default-cache oids
    	// share one lock.
    	if(enableEnhancedCache){
    		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    		rwlMap.putIfAbsent(oid, lock);
    		return oid;
    	}
    	return originalCacheName;
    }
  
    public void addIpAlias(String ip) {
      adapter.addIpAlias(ip);
    }

    public void addPingReportListener(PingReportListener listener) {
      adapter.addPingReportListener(listener);
    }

    public void addTrapListener(TrapListener listener) {
      adapter.addTrapListener(listener);
    }

    public void cancelScan(ScanListener listener) {
      adapter.cancelScan(listener);
    }

    /**
     * Read-through get of one value. For example, with the enhanced cache on and an oid stored in
     * the default cache, the lock is the one keyed by that oid, so reads of other default-cache
     * oids are not blocked; with it off, they all share the default cache's lock.
     */
    public Object getAttribute(String oid, boolean supressError, Object context) throws SystemException {
        Cache cache = cacheHandler.getCache(oid);
        String cacheName = cache.getName();
    	if(cacheName.equals(SnmpCacheHandler.defaultCache)){
    		cacheName = addLock(oid, cacheName);
    	}
    	
    	if(enablePrintOut){
    		System.out.println(System.currentTimeMillis() + " getting attribute  " + cacheName);
    	}
    	ReentrantReadWriteLock rwl = rwlMap.get(cacheName);
    	rwl.readLock().lock();
        try {
	    	Element element = cache.get(oid);
	    	// A read lock cannot be upgraded in place, so it is released before the write lock is
	    	// taken; another thread may fill the entry in that gap, hence the second lookup below.
	    	if(element == null) {
	    		rwl.readLock().unlock();
	    		rwl.writeLock().lock();
	    		try {
					element = cache.get(oid);
					if(element == null) {
						// Only the thread holding the write lock calls the device, so concurrent
						// misses on the same key lead to one adapter call.
						Object o = adapter.getAttribute(oid, supressError, context);
						element = new Element(oid, o);
						cache.put(element);
					}
				} finally {
					// Takes the read lock again before letting go of the write lock, so the outer
					// finally has a read lock to release even if the adapter call threw.
					rwl.readLock().lock();
					rwl.writeLock().unlock();
				}
	    	}
	    	return element.getObjectValue();
        } finally {
        	rwl.readLock().unlock();
        	if(enablePrintOut){
        		System.out.println(System.currentTimeMillis() + " finished attribute "+ cacheName);
        	}
        }
    }

    public Object getAttribute(String oid, Object context) throws SystemException {
    	return getAttribute(oid, false, context);
    }

    /**
     * Works in two passes: it first collects cached values under the read locks of every involved
     * cache, then fetches all misses in one adapter call. The locks are gathered into a set, so a
     * lock shared by several requested oids is locked and unlocked once.
     */
    public Map<String, Object> getAttributes(List<String> oids, boolean supressError, Object context) throws SystemException {
    	if(enablePrintOut){
    		System.out.println(System.currentTimeMillis() + " GET ATTRIBUTES: ");
    	}
    	HashSet<ReentrantReadWriteLock> rwls = getRwlLocksForAttributes(new HashSet<String>(oids));
    	
    	for (ReentrantReadWriteLock lock : rwls) {
			lock.readLock().lock();
    	}
    	try{
	    	Map<String, Object> values = new HashMap<String, Object>();
	    	ArrayList<String> attributes = new ArrayList<String>();
	    	
	    	for (String oid: oids) {
	    		Cache cache = cacheHandler.getCache(oid);
	            
	            Element element = cache.get(oid);
	            if(element != null) {
	                if(log.isDebugEnabled()){
	                    log.debug("OID '" + oid + " found in cache. Value: " + element.getObjectValue());
	                }
	                values.put(oid, element.getObjectValue());
	            }
	            else {
	                log.debug("OID '" + oid + " not found in cache.");
	                attributes.add(oid);
	            }
	        }
	    	for (ReentrantReadWriteLock lock : rwls) {
	    		lock.readLock().unlock();
	    	}
	    	
	    	
			// Read locks are taken again only for the caches of the missing oids; when none are
			// missing the set is empty, so no lock is taken and no adapter call follows. The
			// finally below releases this second set.
			rwls = getRwlLocksForAttributes(new HashSet<String>(attributes));
			
	    	for (ReentrantReadWriteLock lock : rwls) {
				lock.readLock().lock();
	    	}
	    	if(!attributes.isEmpty())
				try {
	        		// Each answer is cached under the oid asked for, where the lookup above and a set
	        		// look; the adapter keys it by that oid without its instance part. Oids it leaves
	        		// out are absent from the result.
	        		Map<String, ?> newValues = adapter.getAttributes(attributes, supressError, context);
	        		for (String oid : attributes) {
	        			// For example, a requested "ifDescr.3" is looked up in the answer as
	        			// "ifDescr", while an oid with no dot is looked up as it is.
	        			Object value = newValues.get(oid.indexOf('.') < 0 ? oid : oid.substring(0, oid.indexOf('.')));
	        			if (value != null) {
	        				cacheHandler.getCache(oid).put(new Element(oid, value));
	        			}
					}
	                // Result keys differ by source: cached hits appear under the full oid asked
	                // for, and fetched values under the keys the adapter used.
	                values.putAll(newValues);
	            } catch(Throwable t) {
	                log.error(t);
	                // Logged and rethrown unchanged, so the caller still sees the adapter's
	                // failure, and the finally still releases the read locks.
	                throw t;
	            }
	    	return values;
    	}
		finally{
			for (ReentrantReadWriteLock lock : rwls){
				lock.readLock().unlock();
				if(enablePrintOut){
					System.out.println(System.currentTimeMillis() + " FINISHED GET ATTRIBUTES");
				}
			}
		}	
    }
    
    public Map<String, Object> getAttributes(List<String> oids, Object context) throws SystemException {
        return getAttributes(oids, false, context);
    }

    public String getCommunity() {
      return adapter.getCommunity();
    }

    public SnmpProperties getConfig() {
      return adapter.getConfig();
    }

    public String getDebugCategoryName() {
      return adapter.getDebugCategoryName();
    }

    public Priority getDebugLevel() {
      return adapter.getDebugLevel();
    }

    public SnmpTable getIndexTable(String tableOid, String[] columnNames, String startIndex, Object context) {   	
    	// Takes the lock of the cache's own name, without the per-oid lock addLock gives, and keys
    	// the entry by table oid and start index only, so columnNames does not change the key.
    	ReentrantReadWriteLock rwl = rwlMap.get(cacheHandler.getCache(tableOid).getName());
    	rwl.readLock().lock();
        try {
			Cache cache = cacheHandler.getCache(tableOid);
			
			String key = tableOid + "IndexTable," + startIndex;
	    	
	    	Element element = cache.get(key);
	    	
	    	if(element == null) {
	    		rwl.readLock().unlock();
	    		rwl.writeLock().lock();
	    		try {
					element = cache.get(key);
					if(element == null) {
						SnmpTable value = adapter.getIndexTable(tableOid, columnNames, startIndex, context);
						element = new Element(key, value);
						cache.put(element);
					}
				} finally {
					rwl.readLock().lock();
					rwl.writeLock().unlock();
				}
	    	}
	    	return (SnmpTable) element.getObjectValue();
        } finally {
        	rwl.readLock().unlock();
        }
    }
   
    public SnmpTable getIndexTable(String tableOid, String columnName, String startIndex, Object context) {
        return getIndexTable(tableOid, new String[] { columnName }, startIndex, context);
    }

    /**
     * Caches the whole index table under the table oid followed by "IndexTable", for example
     * "ifTable" becomes "ifTableIndexTable".
     */
    public SnmpTable getIndexTable(String tableOid, Object context) {
    	Cache cache = cacheHandler.getCache(tableOid);
        String cacheName = cache.getName();
    	if(cacheName.equals(SnmpCacheHandler.defaultCache)){
    		cacheName = addLock(tableOid, cacheName);
    	}
    	ReentrantReadWriteLock rwl = rwlMap.get(cacheName);
    	rwl.readLock().lock();
        try {
        	cache = cacheHandler.getCache(tableOid);
			Element element = cache.get(tableOid + "IndexTable");
			if(element == null) {
				rwl.readLock().unlock();
				rwl.writeLock().lock();
				try {
					element = cache.get(tableOid + "IndexTable");
					if(element == null) {
						Object value = adapter.getIndexTable(tableOid, context);
						element = new Element(tableOid + "IndexTable", value);
						cache.put(element);
					}
				} finally {
					rwl.readLock().lock();
					rwl.writeLock().unlock();
				}
			}
			return (SnmpTable) element.getObjectValue();
        } finally {
        	rwl.readLock().unlock();
        }
    }

    /**
     * Index tables built from a previous table are passed through without caching.
     */
    public SnmpTable getIndexTable(String tableOid, SnmpTable prevIndex, Object context) {
        return adapter.getIndexTable(tableOid, prevIndex, context);
    }

    public SnmpTable getIndexTable(String tableOid, SnmpTable prevIndex, String startIndex, Object context) {
        return adapter.getIndexTable(tableOid, prevIndex, startIndex, context);
    }

    /**
     * Uses the same key form as the column-name overload, the table oid plus "IndexTable," plus
     * the start index, so the two overloads read and fill the same entries.
     */
    public SnmpTable getIndexTable(String tableOid, String startIndex, Object context) {
		Cache cache = cacheHandler.getCache(tableOid);
	    String cacheName = cache.getName();

	    if(cacheName.equals(SnmpCacheHandler.defaultCache)){
			cacheName = addLock(tableOid, cacheName);
		}

	    ReentrantReadWriteLock rwl = rwlMap.get(cacheName);
	    rwl.readLock().lock();
	    try {
	    	cache = cacheHandler.getCache(tableOid);
			String key = tableOid + "IndexTable," + startIndex;
			Element element = cache.get(key);
			SnmpTable value;
			if(element == null) {
				rwl.readLock().unlock();
				rwl.writeLock().lock();
				try {
					element = cache.get(key);
					if(element == null) {
						value = adapter.getIndexTable(tableOid, startIndex, context);
						element = new Element(key, value);
						cache.put(element);
					}
				} finally {
					rwl.readLock().lock();
					rwl.writeLock().unlock();
				}
			}
			return (SnmpTable) element.getObjectValue();
	    } finally {
	        rwl.readLock().unlock();
	    }
    }

    public String getIp() {
      return adapter.getIp();
    }

    public Set<String> getIpAliases() {
      return adapter.getIpAliases();
    }

    public String getMappingType() {
      return adapter.getMappingType();
    }

    public int getRetries() {
      return adapter.getRetries();
    }

    public MOID getRootMoid() {
      return adapter.getRootMoid();
    }

    public String getSerialNumber() {
      return adapter.getSerialNumber();
    }
    /**
     * Table iterators are not cached; each call goes to the wrapped adapter.
     */
    public SnmpTableIterator getSnmpTableIterator(String tableOid, String[] columnOids, int start, Object context) {
      return adapter.getSnmpTableIterator(tableOid, columnOids, start, context);
    }

    public SnmpTableIterator getSnmpTableIterator(String tableOid, String[] columnOids, Object context) {
      return adapter.getSnmpTableIterator(tableOid, columnOids, context);
    }

    public SnmpTableIterator getSnmpTableIterator(String tableOid, String[] columnOids, String startIndex, Object context) {
      return adapter.getSnmpTableIterator(tableOid, columnOids, startIndex, context);
    }

    public String getStatistics() {
      return adapter.getStatistics();
    }

    /**
     * The key joins the table oid and the column oids with commas, so "ifTable" with columns
     * ifDescr and ifSpeed gives "ifTable,ifDescr,ifSpeed". The row count is not part of the key,
     * so the first table stored for a column set is returned for any row count.
     */
    public SnmpTable getTable(String tableOid, String[] columnOids, int rows, Object context) {
        
    	Cache cache = cacheHandler.getCache(tableOid);
  	    
        
        String cacheName = cache.getName();
    	if(cacheName.equals(SnmpCacheHandler.defaultCache)){
    		cacheName = addLock(tableOid, cacheName);
    	}
    	ReentrantReadWriteLock rwl = rwlMap.get(cacheName);
    	rwl.readLock().lock();
        try {
        	cache = cacheHandler.getCache(tableOid);
    	    
            String key = tableOid + "," + StringUtils.join(columnOids, ',');
    	    Element element = cache.get(key);
    	    if(element == null) {
            	rwl.readLock().unlock();
        		rwl.writeLock().lock();
        		try {
    				element = cache.get(key);
    				if(element == null) {
    	                Object value = adapter.getTable(tableOid, columnOids, rows, context);
    	                element = new Element(key, value);
    	                cache.put(element);
    	            }
    			} finally {
    				rwl.readLock().lock();
    				rwl.writeLock().unlock();
    			}
          
    	    }
    	    return (SnmpTable)element.getObjectValue();
        } finally {
        	rwl.readLock().unlock();
        }
    }

    public int getTimeout() {
      return adapter.getTimeout();
    }

    public boolean getTrapsEnabled() {
      return adapter.getTrapsEnabled();
    }

    public String getType() {
      return adapter.getType();
    }

    public void handlePingReport(PingReport report) {
      adapter.handlePingReport(report);
    }

    public boolean isConnected() {
      return adapter.isConnected();
    }

    public boolean isStatisticsEnabled() {
      return adapter.isStatisticsEnabled();
    }

    public void removeIpAlias(String ip) {
      adapter.removeIpAlias(ip);
    }

    public void removeTrapListener(TrapListener listener) {
      adapter.removeTrapListener(listener);
    }

    public void scanNetwork(String ipMask, String oid, String community, int retries, int timeout, ScanListener listener, Object handback) {
      adapter.scanNetwork(ipMask, oid, community, retries, timeout, listener, handback);
    }

    public void setAccessHelper(IPAccessHelper accessHelper) {
      adapter.setAccessHelper(accessHelper);
    }

    /**
     * Holds the instance-wide set lock and the write lock of the oid's cache or oid for the whole
     * device call, so no reader holding that lock sees the old value between the set and the
     * eviction. Only the entry keyed by the oid is removed, and cached tables holding it stay.
     */
    public Object setAttribute(String oid, Object value, Object context, boolean supressError) throws AttributeOperationException {
        Cache cache = cacheHandler.getCache(oid);
        String cacheName = cache.getName();
    	if(cacheName.equals(SnmpCacheHandler.defaultCache)){
    		cacheName = addLock(oid, cacheName);
    	}
    	write.lock();
    	ReentrantReadWriteLock rwl = rwlMap.get(cacheName);
    	rwl.writeLock().lock();
    	try{
	        Object o = adapter.setAttribute(oid, value, context, supressError);
	        // Eviction happens after a successful set; if the adapter throws, the old cached value
	        // is kept.
	        cache.remove(oid);
	        
	        return o;
    	}
		finally{
			write.unlock();
			rwl.writeLock().unlock();	
		}
    }
    
    public Object setAttribute(String oid, Object value, Object context) throws AttributeOperationException {
		return setAttribute(oid, value, context, false);
    }

    /**
     * Maps oids to the distinct locks they need, creating per-oid locks through addLock as a side
     * effect.
     */
    private HashSet<ReentrantReadWriteLock> getRwlLocksForAttributes(Set<String> oids) {
		HashSet<ReentrantReadWriteLock> rwls = new HashSet<ReentrantReadWriteLock>();
		for (String oid : oids) {
			Cache cache = cacheHandler.getCache(oid);
			String cacheName = cache.getName();
			if(cacheName.equals(SnmpCacheHandler.defaultCache)){
				cacheName = addLock(oid, cacheName);
			}
			if(enablePrintOut){
				System.out.println(cacheName);
			}
			rwls.add(rwlMap.get(cacheName));
		}
		return rwls;
	}

    public Map<String, ? extends Object> setAttributes(Map<String, ? extends Object> values, Object context, boolean supressError) throws AttributesOperationException {
		
    	// Collected before the set lock is taken, so addLock runs without it.
    	HashSet<ReentrantReadWriteLock> rwlUpdateCaches = getRwlLocksForAttributes(values.keySet());

    	// Write locks of all affected caches are held for the whole device call, so readers wait
    	// for the new values. The set lock is taken first, as setAttribute does.
    	write.lock();
    	for (ReentrantReadWriteLock lock : rwlUpdateCaches) {
    		lock.writeLock().lock();
		}
    	try{
	    	Map<String, ? extends Object> map = adapter.setAttributes(values, context, supressError);
	    	
	        // Only keys in the adapter's returned map are evicted; oids it does not return keep
	        // their cached values. A refused set with errors suppressed gives null and evicts none.
	        if(map != null)
	        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
				Object key = iterator.next();
				Cache cache = cacheHandler.getCache((String) key);
			    cache.remove(key);
			}
	        
	     	return map;
	    	
    	} finally {
    		write.unlock();
    		for (ReentrantReadWriteLock lock : rwlUpdateCaches) {
				lock.writeLock().unlock();
			}
    	}	
    }

    public Map<String, ? extends Object> setAttributes(Map<String, ? extends Object> values, Object context) throws AttributesOperationException {
    	return setAttributes(values, context, false);
    }

    public void setCommunity(String community) {
      adapter.setCommunity(community);
    }

    public void setConfig(SnmpProperties config) {
      adapter.setConfig(config);
    }
    public void setDebugCategoryName(String name) {
      adapter.setDebugCategoryName(name);
    }

    public void setDebugLevel(Priority lvl) {
      adapter.setDebugLevel(lvl);
    }

    public void setIpAliases(Set<String> ipAliases) {
      adapter.setIpAliases(ipAliases);
    }

    public void setPingEnabled(boolean enabled) {
      adapter.setPingEnabled(enabled);
    }

    public void setRootMoid(MOID moid) {
      adapter.setRootMoid(moid);
    }

    public void setStatisticsEnable(boolean enabled) {
      adapter.setStatisticsEnable(enabled);
    }

    public void setTrapsEnabled(boolean enabled) {
      adapter.setTrapsEnabled(enabled);
    }

    public void shutdown() {
      adapter.shutdown();
    }

    public void verifyTrapReceiver() throws Exception {
      adapter.verifyTrapReceiver();
    }

    /**
     * Passed through without caching, unlike the other getTable overload.
     */
    public SnmpTable getTable(String tableOid, String[] columnOids, String fromOid, int rows, Object context) {
      return adapter.getTable(tableOid, columnOids, fromOid, rows, context);
    }

    public SnmpValueConverter getConverter() {
      return adapter.getConverter();
    }
}
