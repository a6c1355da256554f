/*
 * Connects managed-object requests to an SNMP network element: attribute reads, writes, row
 * creation, row deletion and table iteration are turned into OID lookups through a
 * per-equipment-type mapping table and sent through an SNMP adapter. Incoming traps are mapped to
 * notifications and handed to a trap-synchronization object, which also performs alarm resyncs on
 * a shared thread pool. The constructor must run first, because it resolves the mapping table, the
 * adapter and the trap mapper. Then startup registers for traps and may resync, and shutdown
 * unregisters and releases the adapter. All instances share one resync blocker, created by the
 * first startup and stopped by the last shutdown.
 */
package no.dravivio.il.snmp;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.ShutdownInProgressException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.common.thread.ThreadBlocker;
import no.dravivio.common.val.AxxValue;
import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.il.snmp.trapsync.SyncFactory;
import no.dravivio.il.snmp.trapsync.TrapSync;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchCreate;
import no.dravivio.mgt.BatchDelete;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.BatchSet;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.NetworkElementResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.ComponentList;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.query.DefaultLoader;
import no.dravivio.mgt.query.LoaderManager;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Category;

/**
 * This class connects the Managed Resource to Snmp Network Element. <p>
 * Responsibility: Startup and shutdown this Managed Resource instance. <p>
 * Get attributes and set attributes.
 */

public class SnmpResource extends AbstractManagedResource
		implements
			Serializable,
			TrapListener,
			NetworkElementResource {


	// The version of the serialized state (when state of this instance changes,
	// the version must be increased manually by 1)
	static final long serialVersionUID = 8477557576380000431L;

	private static final String THREAD_POOL_NAME = "GlobalThreadPool";
	static boolean ALLOW_DEBUG = true;
	static boolean DEBUG_DISCONNECTED = false;
	static Category cat = Category.getInstance("il.snmp.SnmpResource");
	/**
	 * Shared by all instances and guarded by resyncBlockerLock. Created when instancecount goes
	 * from 0 to 1 in startup, and stopped and cleared when shutdown brings the count back to 0.
	 */
	private static ThreadBlocker resyncBlocker = null;
	private static Object resyncBlockerLock = new Object();
	/**
	 * Number of started instances, read and written only under resyncBlockerLock. It decides when
	 * the shared resync blocker is created and when it is stopped.
	 */
	private static int instancecount = 0;

	// ------------------------------------------------------------------------
	// Private properties:
	private transient SnmpMappingTable mappingTable;
	/**
	 * The transient fields are not serialized, so after deserialization they are null or false
	 * until something sets them again; only snmpConfig travels with the object.
	 */
	private transient SnmpAdapter adapter = null;
	private transient TrapMapper snmpTrapMapper;
	private transient MBeanContainer mbeanContainer;
	private transient IdentificationFunction idFunct;
   	private transient AlarmStatusLoader alarmLoader = null;
	private transient TrapSync ts;
	private transient boolean isStarted = false;
	/**
	 * Set by shutdown; after that, getAdapter throws ShutdownInProgressException instead of
	 * returning the cleared adapter.
	 */
	private transient boolean shutdownInProgress = false;
	private transient IPAccessHelper ipAccessHelper = null;

	private SnmpProperties snmpConfig;


	/**
	 * Constructor. Configures the resource from the given SNMP properties.
	 */
	public SnmpResource(RID resourceId, SnmpProperties snmpProps) {
		// setConfig must run before the alarm loader is created below, since it sets the equipment
		// type and the adapter that AlarmStatusLoaderFactory and setEqId read.
		setRID(resourceId);
		setConfig(snmpProps);
		setUserLabel("SNMPResource");

		// Without a config entry, no alarm loader, loader manager or identification function is
		// set up, and those fields stay null.
		SnmpConfigEntry configEntry = snmpProps.getSnmpConfigEntry();
		if (configEntry != null) {
			String alarmLoaderClass = configEntry.getAlarmStatusLoaderClass();
			setAlarmLoaderClass(alarmLoaderClass);
			setSynchLoaderClasses((Collection)configEntry.get(SnmpConfigEntry.LOADERS));
			idFunct = configEntry.getIdFunction();
		}

	}


	public SnmpMappingTable getMappingTable() {
		return mappingTable;
	}


	public SnmpAdapter getAdapter() {
		if (shutdownInProgress) {
			// Fails fast once shutdown has run, so callers never get the adapter reference that
			// shutdown has set to null.
			throw new ShutdownInProgressException("SnmpResource");
		}
		return adapter;
	}


	/**
	 * Get the value of the attribute attribute, declared in the class represented
	 * by the MOID moid.
	 */
	public Object getAttribute(MOID moid, String attribute, boolean supressError) {
		try {
			// The mapping table resolves the attribute to an OID or a constant and reads it
			// through the adapter; a SystemException is logged at debug level and rethrown
			// unchanged.
			return mappingTable.get(moid, attribute, supressError, getAdapter());
		} catch (SystemException se) {
			cat.debug("getAttribute", se);
			throw se;
		}
	}
	/**
	 * Get the value of the attribute attribute, declared in the class represented
	 * by the MOID moid.
	 */
	public Object getAttribute(MOID moid, String attribute) {
		return getAttribute(moid, attribute, false);
	}


	public AttributeList getAttributes(MOID moid, String[] attributes, boolean supressError) {
		// Wraps the single MOID in a one-entry map so that reads of one object and of many objects
		// share the batched path below.
		HashMap<MOID, String[]> map = new HashMap<MOID, String[]>();
		map.put(moid, attributes);
		return getAttributes(map, supressError);
	}

	/**
	 * Adapts a raw SNMP table iterator into an iterator of AttributeList rows, one per table row,
	 * each row carrying an "Id" MOID built from the table OID and the row index.
	 */
	private class SnmpTableIteratorWrapper extends AbstractAxxIterator {
		private SnmpTableIterator iter;
		private String[] columnNames;
		private String tableOid;
		private String beanClass;
		private String oidContext;

		public SnmpTableIteratorWrapper(
				SnmpTableIterator iter, 
				String[] columnNames, 
				String tableOid, 
				String beanClass, 
				String oidContext) {
			this.oidContext = oidContext;
			if (oidContext != null && oidContext.charAt(0) != '<') {
				oidContext = '<' + oidContext + '>';
			}
			this.beanClass = beanClass;
			this.tableOid = tableOid;
			this.iter = iter;
			this.columnNames = columnNames;
		}

		public Object[] next_n(int n) {
			RID rid = getRID();
			// One call fetches up to n rows as a single table; a null table means nothing more
			// came back and yields an empty array.
			SnmpTable table = iter.next_n_table(n);
			AttributeList[] result;
			if (table != null) {
				SnmpTable indexTable = table.getIndexTable();
				result = new AttributeList[table.getRowCount()];
				for(int i = 0; i < result.length; i++) {
					result[i] = new AttributeList();

					// The row index comes from column 0 of the companion index table. For example,
					// table OID "ifTable" and index "3" give the object id "ifTable:3", with the
					// context string in front when one is set.
					String idx = (String)indexTable.getValueAt(i, 0);
					StringBuffer oid = new StringBuffer();
					if (oidContext != null) {
						oid.append(oidContext);
					}
					oid
					.append(tableOid)
					.append(":")
					.append(idx);

					MOID id = new MOID(beanClass, oid.toString(), rid);
					result[i].add("Id", id);
					List row = table.getRow(i);
					// Column j of the row is named columnNames[j], so the names must be in the
					// same order as the column OIDs the iterator was asked for.
					for(int j = 0; j < row.size(); j++) {
						Object val = row.get(j);
						result[i].add(columnNames[j], val);
					}

				}

			} else {
				result = new AttributeList[0];
			}
			return result;
		}

		public boolean hasNext() {
			return iter.hasNext();
		}

		public int size() {
			return iter.size();
		}

		public void close() {
			iter.close();
		}

	}

	/**
	 * Decorates a table iterator so each returned table uses attribute names in place of column
	 * OIDs and carries the constant-valued attributes as extra columns.
	 */
	private class SNMPResourceIterator implements SnmpTableIterator {
		private SnmpTableIterator sti;
		private Map<String, String> oid2att;
		private Map<String, Object> constants;

		public SNMPResourceIterator(SnmpTableIterator sti, Map<String, String> oid2att, Map<String, Object> constants) {
			this.sti = sti;
			this.oid2att = oid2att;
			this.constants = constants;
		}

		/**
		 * Columns arrive named by OID and are renamed to attribute names through oid2att, which
		 * maps OID to attribute. Each constant-valued attribute is then added as an extra column,
		 * with the same value in every row.
		 */
		private SnmpTable fixTable(SnmpTable table) {
			if (table == null) {
				return null;
			}
			List<String> oldNames = table.getColumnNames();
			int cols = table.getColumnCount();
			if(cat.isDebugEnabled())cat.debug("cols: " + cols);
			for (int i = 0; i < cols; i++) {
				// An OID with no entry in oid2att gets a null column name.
				table.setColumnName(i, oid2att.get(oldNames.get(i)));
			}
			
			Iterator<String> iter = constants.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				table.addColumn(name);
				for (int i = 0; i < table.getRowCount(); i++) {
					table.setValueAt(i, name, constants.get(name));
				}
			}
			if(cat.isDebugEnabled())cat.debug("fixed table: " + table.print_table());
			return table;
		}
		
		public SnmpTable next_n_table(int num) {
			return fixTable(sti.next_n_table(num));
		}

		public Object next() {
			// Fetches a table with at most one row, not a single row object.
			return next_n_table(1);
		}

		public Object[] next_n(int num) {
			Object[] objs = sti.next_n(num);
			for (int i = 0; i < objs.length; i++) {
				objs[i] = fixTable((SnmpTable) objs[i]);
			}
			return objs;
		}

		public List nextN(int n) {
			// Throws NoSuchElementException when the underlying iterator is exhausted, instead of
			// returning an empty list.
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return Arrays.asList(next_n(n));
		}

		public boolean hasNext() {
			return sti.hasNext();
		}

		public int size() {
			return sti.size();
		}

		public void close() {
			sti.close();
		}

		public int getPreferredBatchSize() {
			return sti.getPreferredBatchSize();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Turns each row AttributeList into a MoAttributeList keyed by its "Id" attribute, so every
	 * row source in getIterator must add "Id".
	 */
	private class MoAttributeListTransformer implements Transformer {

		public Object transform(Object input) {
			AttributeList attList = (AttributeList) input;
			MOID moidAtt = (MOID) attList.getValue("Id");
			return new MoAttributeList(moidAtt, attList);
		}
		
	}

	/**
	 * Builds a filtered, transformed iterator over all rows of a bean class. The where clause
	 * yields an index filter and a predicate, and the filter's index count chooses between an
	 * empty result, a one-row read and a full table walk. Mapping lookup keys are the bracketed
	 * context followed by the class name.
	 */
	public AxxIterator getIterator(
			String beanClassName, 
			String context,
			IWhere where, 
			String[] attNames) {
		AxxIterator result = null;
		String key = beanClassName;
		if (context != null) {
			if (context.charAt(0) != '<') {
				// For example, context "slot" and class "Port" give the mapping key "<slot>Port".
				context = '<' + context + '>';
			}
			key = context + key;

		}
		SnmpBeanMapping mapping = mappingTable.getBeanMapping(key);
		String filter="";
		Predicate include_predicate = null;
		if (where != null) {
			if (where instanceof ManagedResourceWhere) {
				ManagedResourceWhere m_where = (ManagedResourceWhere) where;
				filter = m_where.getIndexFilter();
				// A ManagedResourceWhere supplies both the index filter and an attribute-value
				// predicate applied to every row.
				include_predicate = m_where.createAVFLPredicate();
			} else if (where instanceof AttributeList) {
				AttributeList whLst = (AttributeList)where;
				Iterator<Attribute> whIter = whLst.iterator();
				if (whIter.hasNext()) {
					Attribute att = whIter.next();
					// With an AttributeList where clause the attribute values are joined with
					// dots, in list order; values 3 and 7 give the filter "3.7". No predicate is
					// built for this case.
					StringBuffer fTmp = new StringBuffer(String.valueOf(att.getValue()));
					while (whIter.hasNext()) {
						att = whIter.next();
						fTmp.append(".");
						fTmp.append(att.getValue());
					} // while
					filter = fTmp.toString();
				}
				
			} else {
				cat.warn("getIterator: Unknown IWhere impl:" + where);
			}
		}
		if (include_predicate == null) {
			include_predicate = PredicateUtils.truePredicate();
		}
		
		if (mapping != null) {
			Map<String, String> oids = new LinkedHashMap<String, String>();
			Collection<MappingEntry> attEntries = mapping.getAttEntries();
			Iterator<MappingEntry> iter = attEntries.iterator();
			while (iter.hasNext()) {
				MappingEntry entry = iter.next();
				String oid = entry.getSnmpOid();
				// Attributes without an OID, or mapped to "NA", are left out of the SNMP request.
				if (oid != null && !"NA".equals(oid)) {
					if (entry instanceof IndexEntry) {
						IndexEntry ie = (IndexEntry) entry;
						if (ie.getMappers() != null) {
							// Dont include index attributes with specified mappers
							// in the request.
							continue;
						}
					}
					oids.put(entry.getAttribute(), oid);
				}
			}
			
			// A null attNames keeps every mapped column. An empty array keeps only the first
			// column under the table's OID prefix, which is enough to list rows. A non-empty array
			// keeps only the named attributes that have OIDs.
			if (attNames != null) {
				Map<String, String> tmpOids = new LinkedHashMap<String, String>();
				if (attNames.length == 0) {
					if (oids.size() == 0) {
						cat.warn("Need atleast one attr directly to the table...");
					}
					String tableOidPrefix = mapping.getOid();
					if (tableOidPrefix != null) {
						// The mapping OID must contain "Entry", since indexOf returning -1 would
						// make substring throw. A row OID "ifEntry" gives the prefix "if", so the
						// first column such as "ifDescr" is chosen.
						tableOidPrefix = tableOidPrefix.substring(0, tableOidPrefix.indexOf("Entry"));
						boolean found = false;
						Iterator<String> iter1 = oids.keySet().iterator();
						while (iter1.hasNext() && !found) {
							String next_key = iter1.next();
							String next_val = oids.get(next_key);
							if (next_val.startsWith(tableOidPrefix)) {
								found = true;
								tmpOids.put(next_key, next_val);
							}
						}
					}
				} else {
					for (int i = 0; i < attNames.length; i++) {
						String att = attNames[i];
						String oid = oids.get(att);
						if (oid != null) {
							tmpOids.put(att, oid);
						}
					}
				}

				oids = tmpOids;
			}
			
			int cfg_indexes = mapping.getNumberOfIndexes();
			// Counts the dot-separated parts of the filter: "" gives 0 and "3.7" gives 2. Equal to
			// the configured index count means one fully addressed row, and fewer means a table
			// walk restricted by the partial index.
			int filter_indexes = 
				( ("".equals(filter)) 
					? 0 
					: filter.split("\\.").length );
			if (filter_indexes > cfg_indexes) {
				cat.warn("Oversized filter (or missing idx config) for " + beanClassName
						+ ". EQ:" + getEquipmentType() + ". FILTER:'" + filter + "', indexes:"
						+ cfg_indexes);
				result = EmptyIterator.getInstance();
			} else if (filter_indexes == cfg_indexes) {
				// single row if we get here!
				String tableOid = mapping.getOid();
				if (tableOid == null) {
					cat.warn("tableOid missing for " + beanClassName);
					tableOid = "single";
				}
				String beanCtx = (context != null)
						? context
						: "";
				// The row MOID uses the same "context + tableOid + ':' + index" form as the rows
				// built by SnmpTableIteratorWrapper.
				MOID bean = new MOID(
						beanClassName, beanCtx + tableOid + ":" + filter, getRID());
				AttributeList single_entry = null;
				// With no attributes requested, the row's existence is tested by reading its first
				// mapped attribute. A RemoteException means the row is absent; with no mapped
				// attributes at all, nothing is returned.
				if (attNames == null || attNames.length == 0) {
					boolean exists = true;
					if (!oids.isEmpty()) {
						String first = oids.keySet().iterator().next();
						try {
							getAttribute(bean, first);
						} catch (RemoteException re) {
							exists = false;
						}
						if (exists) {
							single_entry = new AttributeList();
							single_entry.add("Id", bean);
						}
					}
				} else {
					try {
						// A RemoteException here leaves single_entry null, so a missing row yields
						// an empty iterator instead of an error.
						single_entry = getAttributes(bean, attNames);
					} catch (RemoteException re) {}
				}
				ArrayList<AttributeList> list = new ArrayList<AttributeList>();
				if (single_entry != null  
					&& include_predicate.evaluate(single_entry)) {
					list.add(single_entry);
				}
				result = new AxxIteratorWrapper(list);
			} else {
				boolean querySnmp = true;
				// Both arrays come from the same LinkedHashMap, so column OIDs and attribute names
				// stay aligned by position, which SnmpTableIteratorWrapper relies on.
				String [] columnOids = 
					oids.values().toArray(new String[oids.size()]);
				attNames = oids.keySet().toArray(new String[oids.size()]);
				String tableOid = mapping.getOid();
				if (tableOid == null && columnOids.length == 0) {
					cat.error(
							"getIterator:Missing both tableOid and columnIfo for "
							+ beanClassName
							+ ". Return empty set");
					result = EmptyIterator.getInstance();
					querySnmp = false;
				}
				if (tableOid == null && columnOids.length > 0) {
					cat.warn("tableOid missing for " + beanClassName);
					SnmpAdapter adap = getAdapter();
					// When the mapping has no table OID, the adapter derives it from the first
					// column OID.
					if (adap instanceof CachedSNMPAdapter) {
						tableOid = ((CachedSNMPAdapter)adap).getTableOidForColumn(columnOids[0]);
					} else {
						tableOid = ((AbstractSnmpAdapter)getAdapter()).getTableOidForColumn(columnOids[0]);
					}
				}
				if (querySnmp) {
					SnmpTableIterator snmpIter = getAdapter().getSnmpTableIterator(tableOid, columnOids, filter, null);
					result = 
						new SnmpTableIteratorWrapper(
								snmpIter, 
								attNames, 
								tableOid, 
								beanClassName, 
								context);
				}
			}
		}
		if (result == null) {
			result = EmptyIterator.getInstance();
		}
		// Every path is filtered by the predicate and then transformed into MoAttributeList
		// objects; the single-row path was already filtered once, so the second pass changes
		// nothing there.
		AxxIteratorWrapper filtered = new AxxIteratorWrapper(result, include_predicate);
		return new AxxIteratorWrapper(filtered, new MoAttributeListTransformer());
	}

	/**
	 * Resolves each attribute to a column OID or a constant, opens an adapter table iterator over
	 * those columns, and wraps it so the results come back with attribute names and constant
	 * columns.
	 */
	public SnmpTableIterator getIterator(
			MOID moid, 
			String tableOid, 
			String[] attributes, 
			boolean supressError) {
		SnmpTableIterator retval = null;
		HashMap<String, String> oid2att = new HashMap<String, String>();
		HashMap<String, Object> vals = new HashMap<String, Object>();
		String[] oidList = new String[attributes.length];

		for (int i = 0; i < attributes.length; i++) {
			if(java.lang.Character.isLowerCase(attributes[i].charAt(0))) {
				cat.warn("Lowercase attribute : " + moid.toString() + ":" + attributes[i]);
				// Attribute names starting with a lowercase letter are capitalized in place, which
				// also changes the caller's array.
				attributes[i] = StringUtil.capitalize(attributes[i]);
			}
			ValueOrOid valOid = mappingTable.getValueOrOid(moid, attributes[i], supressError, getAdapter());


			if (valOid == null) {
				if (!supressError) {
					cat.error("Unable to find mapping for " + attributes[i]);
				}

			} else if (valOid.getType() == ValueOrOid.OID) {
				String attrOid = (String) valOid.getValue();
				if(attrOid.endsWith(".")) {
					attrOid = attrOid.substring(0, attrOid.length() -1);
				}
				// oidList keeps one slot per requested attribute, and only OID-mapped attributes
				// fill theirs. A trailing dot is stripped first, so "ifDescr." and "ifDescr" land
				// under the same key in oid2att.
				oidList[i] = attrOid;
				oid2att.put(attrOid, attributes[i]);
			} else {
				vals.put(attributes[i], valOid.getValue());
			}
		}
		retval = getAdapter().getSnmpTableIterator(tableOid, oidList, null);
		return new SNMPResourceIterator(retval, oid2att, vals);
    }


    /**
     * Same as the variant above, except that the adapter iterator starts at startIndex instead of
     * at the first row.
     */
    public SnmpTableIterator getIterator(
			MOID moid, 
			String tableOid, 
			String[] attributes, 
			String startIndex, 
			boolean supressError) {
		SnmpTableIterator retval = null;
		HashMap<String, String> oid2att = new HashMap<String, String>();
		HashMap<String, Object> vals = new HashMap<String, Object>();
		String[] oidList = new String[attributes.length];

		for (int i = 0; i < attributes.length; i++) {
			if(java.lang.Character.isLowerCase(attributes[i].charAt(0))) {
				cat.warn("Lowercase attribute : " + moid.toString() + ":" + attributes[i]);
				attributes[i] = StringUtil.capitalize(attributes[i]);
			}
			ValueOrOid valOid = mappingTable.getValueOrOid(moid, attributes[i], supressError, getAdapter());


			if (valOid == null) {
				if (!supressError) {
					cat.error("Unable to find mapping for " + attributes[i]);
				}

			} else if (valOid.getType() == ValueOrOid.OID) {
				String attrOid = (String) valOid.getValue();
				if(attrOid.endsWith(".")) {
					attrOid = attrOid.substring(0, attrOid.length() -1);
				}
				oidList[i] = attrOid;
				oid2att.put(attrOid, attributes[i]);
			} else {
				vals.put(attributes[i], valOid.getValue());
			}
		}
		// Only the starting index differs from the other overload; the renaming and constant
		// columns work the same way.
		retval = getAdapter().getSnmpTableIterator(tableOid, oidList, startIndex, null);
		return new SNMPResourceIterator(retval, oid2att, vals);
    }

	/**
	 * Get the value(s) of the attributes attributes, declared in the class represented
	 * by the MOID moid.
	 */

	public AttributeList getAttributes(MOID moid, String[] attributes) {
		return getAttributes(moid, attributes, false);
	}
	/**
	 * Get the value(s) of the attributes attributes, declared in the class represented
	 * by the MOID moid.
	 */

	public AttributeList getAttributes(HashMap<MOID, String[]> attributeMap, boolean supressError) {
		AttributeList retval = new AttributeList();
		ArrayList<String> oidList = new ArrayList<String>();

		HashMap<Object, String> timeouts = new HashMap<Object, String>();
		HashMap<String, String> oid2att = new HashMap<String, String>();

		Set<MOID> moids = attributeMap.keySet();
		Iterator<MOID> iterator = moids.iterator();
		while (iterator.hasNext()) {
			MOID moid = iterator.next();
			String[] attributes = attributeMap.get(moid);
			// Timeouts are collected keyed by attribute name here and switched to OID keys just
			// before the adapter call.
			HashMap<String, String> tOuts = getTimeouts(moid, attributes);
			timeouts.putAll(tOuts);
			if (attributes != null) {

				for (int i = 0; i < attributes.length; i++) {
					ValueOrOid valOid =
						mappingTable.getValueOrOid(moid, attributes[i], supressError, getAdapter());

					if (valOid == null) {
						if (!supressError) {
							cat.debug("Unable to find mapping for " + attributes[i]);
						}
						// A missing mapping always throws, even when supressError is true; the
						// flag only suppresses the log line.
						throw new EnvironmentException("Unable to find SNMP mapping for " + attributes[i]);

					} else if (valOid.getType() == ValueOrOid.OID) {
						String attrOid = (String) valOid.getValue();
						oidList.add(attrOid);
						oid2att.put(attrOid, attributes[i]);

					} else {
						retval.add(new Attribute(attributes[i], valOid.getValue()));
					}
				}
			} else {
				// A null attribute array means every attribute in the bean mapping, looked up by
				// context plus class name. Timeouts are then taken from the mapping entries
				// directly.
				SnmpBeanMapping beanMapping = mappingTable.getBeanMapping(moid.getContext() + moid.getClassname());
				Collection<MappingEntry> attEntries = beanMapping.getAttEntries();
				Iterator<MappingEntry> iter = attEntries.iterator();
				while (iter.hasNext()) {
					MappingEntry entry = iter.next();
					String attName = entry.getAttribute();
					ValueOrOid valOid = entry.getValueOrOid(moid, attName, supressError, adapter);
					if (valOid.getType() == ValueOrOid.OID) {
						String attrOid = (String) valOid.getValue();
						oidList.add(attrOid);
						oid2att.put(attrOid, attName);
						String timeout = entry.getTimeout();
						if (timeout!=null) {
							timeouts.put(attName, timeout);
						}
					} else {
						retval.add(new Attribute(attName, valOid.getValue()));
					}
				}
			}
		}

		Map<String, ?> adapterRes = new HashMap<String, Object>();
		if (oidList.size() > 0) {
			if (timeouts.size() == 0) {
				// Passing null tells the adapter there are no per-OID timeouts.
				timeouts = null;
			} else {
				timeouts = replaceAttributeNames(timeouts, oid2att);
			}
			adapterRes = getAdapter().getAttributes(oidList, supressError, timeouts);
		}
		if (cat.isDebugEnabled()) {
			String resStr = "SNMPResource - GetAttributes returned:\n";
			Set<String> keys = adapterRes.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String nvpair = iter.next();
				Object obj = adapterRes.get(nvpair);
				if (cat.isDebugEnabled()) {
					resStr = resStr + "  " + nvpair + ":" + obj + "\n";
				}
			}
			if (cat.isDebugEnabled()) {
				cat.debug(resStr);
			}
		}
		Iterator<String> oidIter = oidList.iterator();
		while (oidIter.hasNext()) {
			String key = oidIter.next();
			Object value = null;

			if (key != null) {
				// A result may be keyed by the OID before its first dot. For "ifDescr.3",
				// "ifDescr" is tried first, then the full "ifDescr.3" as a fallback.
				if (key.indexOf('.') == -1) {
					value = adapterRes.get(key);
				} else {
					value = adapterRes.get(key.substring(0, key.indexOf(".")));
				}
			}
			if (value == null) {
				value = adapterRes.get(key);
			}

			if (value == null) {
				boolean connected = getAdapter().isConnected();

				if (!supressError && connected) {
					cat.error("Returned value was null for " + key);
				}

				String m;
				if (!connected) {
					m = "Not connected";
				} else {
					m = "Value NA";
				}
				// A missing value is stored as an exception object in place of the value, and the
				// list is flagged. The message tells a disconnected adapter apart from a value the
				// element did not return.
				value = new AttributesOperationException(m);
				retval.setContainsException(true);
			}
			// oid2att is keyed by OID. If two requested attributes map to the same OID, both
			// entries get the last attribute name.
			retval.add(new Attribute(oid2att.get(key), value));
		}
		return retval;
	}

	/**
	 * Returns true if the adapter exists and is connected.
	 */
	public boolean isConnected() {
		if (adapter == null) {
			return false;
		}
		if (!adapter.isConnected()) {
			return false;
		}
		return true;

	}


	/**
	 * Set the value(s) of a set attribute, declared in the class represented 
	 * by the MOID moid.
	 */
 	public void setAttribute (MOID moid, String attribute, Object value)
            			 throws AttributeOperationException {
		setAttribute(moid, attribute, value, false);
	}
	/**
	 * Set the value(s) of a set attribute, declared in the class represented
	 * by the MOID moid.
	 */
 	public void setAttribute (MOID moid, String attribute, Object value, boolean supressError)
            			 throws AttributeOperationException {
		AttributeList attList = new AttributeList();
		attList.add(new Attribute(attribute, value));
		// The mapping table's transform may expand one attribute into several; in that case the
		// whole set goes through setAttributes, and otherwise the possibly renamed single
		// attribute is written directly.
		attList = mappingTable.transform(moid.getClassname(), attList);
		if (attList.size() > 1) {
			setAttributes(moid, attList);
		} else {
			attribute = attList.getAttribute(0).getName();
			value = attList.getAttribute(0).getValue();
			HashMap<Object, String> timeouts = new HashMap<Object, String>();
			HashMap<String, String> tOuts = getTimeouts(moid, new String[]{attribute});
			timeouts.putAll(tOuts);

			ValueOrOid valOid = mappingTable.getValueOrOid(moid, attribute, supressError, getAdapter());
			HashMap<String, String> oid2att = new HashMap<String, String>();

			// Only an OID-mapped attribute gets an entry in oid2att, so a constant-mapped
			// attribute ends up with no timeouts.
			if (valOid != null && valOid.getType() == ValueOrOid.OID) {
				String attrOid = (String) valOid.getValue();
				oid2att.put(attrOid, attribute);
			}
			timeouts = replaceAttributeNames(timeouts, oid2att);
			mappingTable.set(moid, attribute, getAdapter(), value, supressError, timeouts);
		}
	}


	/**
	 * Set the value(s) of the set attributes attributes, declared in the class represented
	 * by the MOID moid.
	 */
	public void setAttributes(MOID moid, AttributeList attrList) 
		throws AttributesOperationException {
		setAttributes(moid, attrList, false);
	}

	/**
	 * Set the value(s) of the set attributes attributes, declared in the class represented
	 * by the MOID moid.
	 */
	public void setAttributes(MOID moid, AttributeList attrList, boolean supressError) 
		throws AttributesOperationException {

		Map<String, Object> attributeMap = new HashMap<String, Object>();
		HashMap<String, String> oid2att = new HashMap<String, String>();

		// Attributes are transformed first, so the OID lookups below use the transformed names.
		attrList = mappingTable.transform(moid.getClassname(), attrList);

		for (int i = 0; i < attrList.size(); i++) {
			Attribute attr = attrList.getAttribute(i);
			String attrOid = mappingTable.getOID(moid, attr.getName(), false, getAdapter());

			// Any unmapped attribute aborts the whole call before anything is sent to the adapter.
			if (attrOid == null) {
				AttributesOperationException aoe =
					new AttributesOperationException(
						moid,
						"Could not find snmp mapping for moid:"
							+ moid
							+ " attribute:"
							+ attr.getName());
				aoe.fillInStackTrace();
				cat.error("Could not find snmp mapping for moid:" + moid + " attribute:" + attr.getName(), aoe);
				throw aoe;

			}

			Object val = attr.getValue();
			// AxxValue wrappers are unwrapped so the adapter receives the plain value.
			if (val instanceof AxxValue) {
				val = ((AxxValue) val).getValue();
			}
			attributeMap.put(attrOid, val);
			oid2att.put(attrOid, attr.getName());
		}
		ArrayList<String> list = new ArrayList<String>();
		Iterator<Attribute> iterator = attrList.iterator();
		while (iterator.hasNext()) {
			Attribute attribute = iterator.next();
			list.add(attribute.getName());
		}
		String[] attrs = list.toArray(new String[0]);
		// All values go out in one adapter call, keyed by OID, together with timeouts keyed by
		// OID.
		getAdapter().setAttributes(attributeMap,
			replaceAttributeNames(new HashMap<Object, String>(getTimeouts(moid, attrs)), oid2att));
	}

	/**
	 * Get the root MOID for this network element.
	 */
	public MOID getRootMoid() {
		RID rid = getRID();
		ComponentList list = ComponentListImpl.getInstance();
		// The component list may give the root class and object id for this equipment type. Only
		// when both are present is the root built from them; otherwise the trap mapper, which must
		// be an SnmpTrapMapper, supplies it.
		String rootClass = list.getProperty(getEquipmentType(), "Class");
		String rootOid = list.getProperty(getEquipmentType(), "Oid");

		MOID eqRoot = null;
		if (rootOid != null && rootClass != null) {
			eqRoot = new MOID(rootClass, rootOid, rid);
		} else {
			eqRoot = ((SnmpTrapMapper) snmpTrapMapper).getRootMoid(rid);
		}
		return eqRoot;
	}

	/**
	 * Get the properties which this Managed Resource instance is configured with.
	 */
	public Properties getProperties() {
		try {
			// Returns a copy, so changes made by the caller do not reach the stored configuration.
			// Any failure is rethrown unchecked through rethrow.
			return (Properties) snmpConfig.clone();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Init the SNMP resource
	 */
	private void setConfig(SnmpProperties snmpConfig) {
		// A null config leaves the mapping table, the adapter and the trap mapper unset.
		if (snmpConfig == null) {
			return;
		}
		// Order matters: the equipment type is set before the mapping table is fetched under it,
		// and the adapter must exist before the trap mapper's root MOID is given to it. Any
		// exception is only logged, so the constructor can finish with some of these fields still
		// null.
		try {
			this.snmpConfig = snmpConfig;
			ServiceLocator locator = ServiceLocator.getInstance();
			String mappingType = snmpConfig.getEqId();
			super.setEquipmentType(mappingType);
			initFeatures();
			ConfigManager confmgr = ConfigManager.Default.lookup();
			ConfigTypeManager typemgr = confmgr.getTypeManager("snmp");
			mappingTable = (SnmpMappingTable) typemgr.getContainer(mappingType, true);
			SnmpFactory factory = (SnmpFactory) locator.lookup("SnmpFactory", false);
			
			if (factory != null) {
				adapter = factory.getAdapter(snmpConfig);
			}

			// Used when the SnmpFactory service is absent or returns no adapter: an adapter class
			// is loaded by name and configured directly.
			if (adapter == null) {
				cat.warn("init: SnmpFactory not found in service list");
				Class c = Class.forName("no.dravivio.il.cyberons.CybAdapter");
				adapter = (SnmpAdapter) c.newInstance();
				adapter.setConfig(snmpConfig);
			}
			mbeanContainer = (MBeanContainer) locator.lookup("MBeanContainer", true);
		    snmpTrapMapper = createTrapMapper(mappingType);
		    if (snmpTrapMapper == null) {
		    	cat.fatal("TrapMapper was not created.");
		    }
			else {
				MOID eqRoot = getRootMoid();
				adapter.setRootMoid(eqRoot);
			}

		} catch (Exception ex) {
			cat.error("SNMPResource.init caught " + ex.getClass().getName() + ":" + ex.getMessage(), ex);
		}
	}

	/**
	 * Sets up the trap mapper for this instance.
	 */
	private TrapMapper createTrapMapper(String mappingType) {
		TrapMapper trapMapper = null;
		String trapMapperClass;
		ConfigManager confmgr = ConfigManager.Default.lookup();
		ConfigTypeManager typemgr = confmgr.getTypeManager("traps");
		if (typemgr == null) {
			cat.fatal("TypeManager was not created.");
		}

		// A trap mapper class named in the config entry takes precedence; if it is absent or fails
		// to load, the trap mapper is taken from the "traps" config type manager.
		if (snmpConfig.getSnmpConfigEntry().getTrapMapperClass() != null) {
			trapMapperClass = snmpConfig.getSnmpConfigEntry().getTrapMapperClass();
			try {
				trapMapper = (TrapMapper) Class.forName(trapMapperClass).newInstance();
			} catch (Exception e) {
				cat.fatal("Could not create trap mapper for class:" + trapMapperClass, e);
			}
		}

		if (trapMapper == null && typemgr != null) {
			trapMapper = (TrapMapper) typemgr.getContainer(mappingType, true);
		}
		return trapMapper;
	}

	/**
	 * Adds a row with the passed in attributes to the passed
	 * in table <code>tableMoid</code>. Returns the moid of the new
	 * table row on success.
	 * 
	 * Override this method if other logic is required on AddRow.
	 */
	public MOID addRow(MOID tableMoid, AttributeList attributes, String rowClassname)
		throws AttributeNotFoundException, InvalidAttributeValueException {
		// Row attributes go through the same transform as set operations before the mapping table
		// builds the row.
		attributes = mappingTable.transform(rowClassname, attributes);
		return mappingTable.addRow(tableMoid, attributes, getAdapter(), rowClassname);
	}

	/**
	 * Creates a row with a placeholder table object id "na", prefixed by the bracketed context
	 * when there is one; for example, context "slot" gives "<slot>na".
	 */
	public MOID create(String beanClassName, String context, AttributeList atts) {
		String oid = "na";
		if (context != null) {
			if (context.indexOf('<') == -1) {
				context = '<' + context + '>';
			}
			oid = context + oid;
		}
		MOID tableMoid = new MOID(null, oid, getRID());
		return addRow(tableMoid, atts, beanClassName);
	}

	/**
	 * Removes the row represented by the MOID <code>rowMoid</code>.
	 * Override this method to add additional logic.
	 */

    public void delete(MOID moid) {
        // The row class is taken from the MOID itself.
        deleteRow(moid, moid.getClassname());
    }
	
	public void deleteRow(MOID rowMoid, String rowClassname) throws InstanceNotFoundException
	{
		mappingTable.deleteRow(rowMoid, getAdapter(), rowClassname);
	}

	/**
	 * Overrides method from AbstractManagedResource.shutdown.
	 */
	@Override
	public void shutdown(boolean removeActiveAlarms) {
		// Does nothing unless startup has completed, which prevents a second call from running the
		// teardown twice.
		if (!isStarted) {
			return;
		}
		if (ipAccessHelper != null) {
			ipAccessHelper.shutdown();
		}
		isStarted = false;
		try {
			super.shutdown(removeActiveAlarms);
		} catch (Throwable e) {
			cat.error("shutdown: caught Exception", e);
		}
		if (cat.isDebugEnabled()) {
			cat.debug("shutdown");
		}
		// The trap listener is removed before trap sync and the adapter go away, so no trap
		// arrives at a half-torn-down instance.
		if (adapter != null) {
			adapter.removeTrapListener(this);
		}
		if (ts != null) {
			ts.shutdown(removeActiveAlarms);
		}
		ts = null;
		adapter.shutdown();
		adapter = null;
		// From here on getAdapter throws, and alarmLoader and the loader manager are released.
		shutdownInProgress = true;
		alarmLoader = null;
		setLoaderManager(null);
		// The last instance to shut down stops the shared resync blocker, pairing with the
		// creation in startup.
		synchronized (resyncBlockerLock) {
			instancecount--;
			if (instancecount == 0) {
				resyncBlocker.stop();
				resyncBlocker = null;
			}
		}
	}

	/**
	 * Builds the loader manager with an SNMP default loader. Configured loader class names are
	 * joined with leading spaces under the key "loaders"; for example, A and B give " A B".
	 */
	private void initLoaders(Collection<String> loaderlist) {
		DefaultLoader defaultLoader = new SnmpDefaultLoader(this);
		if (loaderlist != null && !loaderlist.isEmpty()) {
			Map<String, String> loaders = new HashMap<String, String>();
			String list = "";

			Iterator<String> iter = loaderlist.iterator();
			while (iter.hasNext()) {
				String clname = iter.next();
				list = list + " " + clname;
			}
			loaders.put("loaders", list);
			LoaderManager loaderManager = new LoaderManager(loaders, this);
			loaderManager.setDefaultLoader(defaultLoader);
			setLoaderManager(loaderManager);
		} else {
			LoaderManager loaderManager = new LoaderManager(this);
			loaderManager.setDefaultLoader(defaultLoader);
			setLoaderManager(loaderManager);
		}
	}
	
	public String getMainIp() {
		if (snmpConfig != null) {
			return snmpConfig.getIp();
		}
		return null;
	}
	
	/**
	 * A trap syncer class named in the config entry is tried first; otherwise the SyncFactory
	 * service builds one. The result is null when neither works.
	 */
	private TrapSync createTrapSync() {
		TrapSync trapSync = null;
		if (snmpConfig.getSnmpConfigEntry().getTrapSyncerClass() != null) {
			String trapSyncerClass = snmpConfig.getSnmpConfigEntry().getTrapSyncerClass();
			try {
				trapSync = (TrapSync) Class.forName(trapSyncerClass).newInstance();
			} catch (Exception e) {
				cat.fatal("Could not create TrapSync class:" + trapSyncerClass, e);
			}
		}

		if (trapSync == null) {
			ServiceLocator locator = ServiceLocator.getInstance();
			SyncFactory syncFactory = (SyncFactory) locator.lookup("SyncFactory", false);
			if (syncFactory != null) {
				if (cat.isDebugEnabled()) {
					cat.debug("syncFactory.getSyncer " + getRID());
				}
				trapSync = syncFactory.getSyncer(getRID(), snmpTrapMapper, adapter.getIp(), this, mbeanContainer, alarmLoader);
			}
		}
		return trapSync;
	}

	/**
	 *  Sets up the TrapSync instance and the IP access helper
	 */
	@Override
	public void startup() {
		// The first instance to start creates the shared "AlarmResync" blocker, and every start
		// increments the count that shutdown decrements.
		synchronized (resyncBlockerLock) {
			if (instancecount == 0) {
				resyncBlocker =
					new ThreadBlocker("AlarmResync", 3, this.getThreadGroup());
			}
			instancecount++;
		}
		ts = createTrapSync();

  		if (ts == null) {
			cat.error("init: SyncFactory not found in service list");
		}
		// Traps are delivered from here on; if trap sync could not be created, they are logged and
		// dropped.
		adapter.addTrapListener(this);
		// The startup resync runs only when the adapter is already connected and the profile
		// property is "true", the default, compared ignoring case.
		String resyncNow =
			ApplicationRunner.getCurrentProfile().getProperty("ManagedResource.alarms.resyncOnStartup", "true");

		if (!adapter.isConnected()) {
			cat.info("adapter was not connected, resynch not done");

		} else if ("true".equalsIgnoreCase(resyncNow)) {
			softResync();
		}
		// Set before the access helper is built, so a helper failure does not stop shutdown from
		// doing its work later.
		isStarted = true;

		try {
			ComponentList componentList = ComponentListImpl.getInstance();
			String multi = componentList.getProperty(getEquipmentType(), "multi_interface");
			// An IP access helper is built only when "multi_interface" is missing or "yes". It is
			// loaded by class name, and a failure is logged without stopping startup.
			if (multi == null || multi.equals("yes")) {
				snmpConfig.getIp();
				Class<?> clazz =
					Class.forName("no.dravivio.im.discovery.IPAccessHelperImpl");
				Constructor<?> constructor =
					clazz.getConstructor(new java.lang.Class[] { NetworkElementResource.class });
				ipAccessHelper = (IPAccessHelper) constructor.newInstance(new Object[] { this });
				adapter.addPingReportListener(ipAccessHelper);
				adapter.setAccessHelper(ipAccessHelper);
			}
		} catch (Exception e) {
			if (cat.isDebugEnabled()) {
				cat.error("Failed creating IPAccessHelper for " + getRID()
						+ ": " + e.getClass().getName());
			} else {
				cat.error(
						"Failed creating IPAccessHelper for " + getRID(),
						e);
			}
		}
		super.startup();
	}

	public IPAccessHelper getAccessHelper() {
		return ipAccessHelper;
	}

	/**
	 * Runs the soft resync on the shared global thread pool and returns at once. It does nothing
	 * without a trap sync, and errors are only logged.
	 */
	public void softResync() {
		if (ts != null) {
			AxxThreadPool tp = AxxThreadPoolFactory.get(THREAD_POOL_NAME);

			Runnable th = new Runnable() {
				public void run() {
					try {
						ts.softResync();
					} catch (Throwable e) {
						cat.error("Caught exeption RID=" + getRID(), e);
					}
				}
			};
			tp.invokeLater(th);
		}
	}

	/**
	 * Same as softResync, but runs a hard resync.
	 */
	public void hardResync() {
		if (ts != null) {
			AxxThreadPool tp = AxxThreadPoolFactory.get(THREAD_POOL_NAME);
			Runnable th = new Runnable() {
				public void run() {
					try {
						ts.hardResync();
					} catch (Throwable e) {
						cat.error("Caught exeption", e);
					}
				}
			};
			tp.invokeLater(th);
		}
	}

	/**
	 * Turns an adapter connection-state event into a network-element notification whose source is
	 * the root MOID. It is sent to listeners and also passed to trap sync.
	 */
	public void connectionMgtChange(ConnectionMgtEvent evt) {
		RID rid = getRID();
		MOID source = null;
		if (snmpTrapMapper != null) {
			source = ((SnmpTrapMapper) snmpTrapMapper).getRootMoid(rid);
		}
		long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();

		NeMgtNotification notif = new NeMgtNotification(evt.getType(), source, seq, evt.getInternalTime());
		notif.setMeMoid(source);
		notif.setEmsTimeStamp(evt.getInternalTime());
		notif.setRebootRelated(evt.isRebootRelated());
		if (cat.isDebugEnabled()) {
			cat.debug("Sending notif " + notif);
		}
		sendNotification(notif);
		if (ts != null) {
			ts.processNotification(notif);
		}
	}

	/**
	 * Receive traps from SnmpAdapter.
	 */
	public void trapReceived(TrapEvent e) {
		if (e == null) {
			cat.error(getRID() + " - trapReceived: received TrapEvent null");
			return;
		}

		try {
			Trap trap = e.getTrap();
			// A trap the mapper cannot map gives null and is dropped with a debug message; any
			// exception is caught so the adapter's delivery thread keeps running.
			Notification notif = snmpTrapMapper.mapTrap(trap, getRID());
			if (notif != null) {
				if (ts == null) {
					cat.error(getRID() + " - No TrapSync - trap dropped!");
				} else {
					ts.processNotification(notif);
				}
			} else if (cat.isDebugEnabled()) {
				cat.debug(getRID() + " - trapReceived:could not map trap:" + trap);
			}
		} catch (Exception ex) {
			cat.error(getRID() + " - trapReceived Exception:", ex);
		}
	}

	/**
	 * Maps a batch of traps and hands all resulting notifications to trap sync in one call. A
	 * failing trap is logged and skipped without stopping the rest.
	 */
	public void trapsReceived(List<TrapEvent> trapPack) {
		List<Notification> outbox = new ArrayList<Notification>();
		Iterator<TrapEvent> i = trapPack.iterator();

		while (i.hasNext()) {
			TrapEvent e = i.next();
			try {
				Trap trap = e.getTrap();
				// A DEVICE_REACHED trap first triggers a full trap synchronization.
				// After that it is mapped like any other trap.
				if (trap.getSpecificTrapType() == SnmpConstants.DEVICE_REACHED) {
					TrapSynchronizer syncher = new BaseTrapSynchronizer(alarmLoader);
					syncher.synchronizeTraps(getAdapter(), getRID(), mbeanContainer);
				}
				Notification notif = snmpTrapMapper.mapTrap(trap, getRID());
				if (notif != null) {
					outbox.add(notif);
				} else
					if (cat.isDebugEnabled()) {
						cat.debug("trapReceived:could not map trap:" + trap);
					}
			} catch (Exception ex) {
				cat.error("trapReceived Exception:", ex);
			}
		}

		// The batch is dropped as a whole when there is no trap sync.
		if (outbox.size() > 0) {
			if (ts != null) {
				 ts.processNotifications(outbox);
			} else {
				cat.error("No TrapSync - trap dropped!");
			}
		}
	}

	private void setAlarmLoaderClass(String alarmLoaderClass) {
	    // Uses the adapter set by setConfig, so this must run after it, as the constructor does.
	    alarmLoader = AlarmStatusLoaderFactory.createLoader(alarmLoaderClass, adapter, getRID());
		if (alarmLoader == null) {
			cat.error("Unable to create AlarmStatusLoader. " + alarmLoaderClass);
		} else {
			alarmLoader.setEqId(getEquipmentType());
		}
	}

	private void setSynchLoaderClasses(Collection loaderList) {
		initLoaders(loaderList);
	}

	public void setIdFunction(IdentificationFunction idFunct) {
		this.idFunct = idFunct;
	}

	/**
	 * Returns null when no identification function is configured.
	 */
	public String getSerialNumber() {
		String ser = null;
		if (idFunct != null) {
			ser = idFunct.getIdentificationString(getAdapter());
		}
		return ser;
	}

	public void addIpAlias(String ip) {
		adapter.addIpAlias(ip);
	}

	public void removeIpAlias(String ip) {
		adapter.removeIpAlias(ip);
	}

	public Set <String>getIpAliases() {
		return adapter.getIpAliases();
	}

	public void setIpAliases(Set<String> ipAliases) {
		adapter.setIpAliases(ipAliases);
	}

	/**
	 * An attribute counts as mapped when it resolves to a constant value, or to an OID that
	 * neither ends with "Entry" nor starts with "NA.". A missing mapping counts as unmapped.
	 */
	private boolean hasStrategyMapping(MOID moid, String attribute) {
		ValueOrOid valOid = mappingTable.getValueOrOid(moid, attribute, false, adapter);
		if (valOid != null) {
			if (valOid.getType() == ValueOrOid.OID) {
				String oid = (String) valOid.getValue();
				if (!(oid.endsWith("Entry")) && (!(oid.startsWith("NA.")))) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;    // return value, not oid.
			}
		}
		return false;
	}

	/**
	 * Keeps the order of the input and drops only attributes that hasStrategyMapping rejects.
	 */
	public String [] getMappedAttributes(MOID moid, String[] attributes) {
		List<String> resAtts = new ArrayList<String>(attributes.length);
		for(int i=0; i < attributes.length; i++) {
			if (hasStrategyMapping(moid, attributes[i])) {
				resAtts.add(attributes[i]);
			}
		}
		return resAtts.toArray(new String[resAtts.size()]);
	}
	/**
	 * Runs the operations in list order and checks for cancellation before each one. Each outcome
	 * is stored on its operation. In operation mode 1 the first failure is rethrown and ends the
	 * batch; in any other mode it is recorded and the loop goes on.
	 */
	public void executeBatch(Batch batch) {
		List<BatchOp> batchList = batch.getBatchList();
		Iterator<BatchOp> iter = batchList.iterator();

		while (iter.hasNext() && !batch.isCancelled()) {
			BatchOp op = iter.next();
			MOID moid = null;
			Object result = null;
			try {
				AttributeList params;
				switch (op.getType()) {
					case 1 : // create
						BatchCreate createOp = (BatchCreate) op;
						moid = createOp.getMoid();
						params = createOp.getAttributeList();
						result =
							create(moid.getClassname(), moid.getObjectId().toString(), params);
						op.setResult(result);
						break;
					case 2 : // delete
						BatchDelete deleteOp = (BatchDelete) op;
						moid = deleteOp.getMoid();
						delete(moid);
						op.setResult(null);
						break;
					case 3 : // set
						BatchSet setOp = (BatchSet) op;
						MoAttributeList attributes = setOp.getAttributes();
						moid = attributes.getMOID();
						params = attributes.getAttributeList();
						setAttributes(moid, params);
						op.setResult(null);
						break;
					case 4 : // invoke
						throw new ApplicationException("Invoke not supported for SNMP");
					case 5 : // get
						BatchGet getOp = (BatchGet) op;
						String[] attrs = getOp.getAttributes();
						moid = getOp.getMoid();
						if (attrs.length > 0) {
							// A failed read of a get operation yields an empty list instead of an
							// exception on the operation.
							try {
								params = getAttributes(moid, attrs);
							} catch (RemoteException re) {
								if (cat.isDebugEnabled()) {
									cat.debug("executeBatch(BatchOp.GET) failed. Verify config for " + moid);
								}
								params = new AttributeList();
							}
							op.setResult(params);
						} else {
							op.setResult(new AttributeList());
						}
						break;
					default :
						throw new RuntimeException("Batch operation not recognized");
				}
			} catch (Exception e) {
				RuntimeException e1 = null;
				// Non-system exceptions are wrapped in a RemoteException, so setException always
				// receives a SystemException.
				if (!(e instanceof SystemException)) {
					e1 = new RemoteException(op.getTypeString() + " operation failed", e);
				} else {
					e1 = (SystemException) e;
				}
				op.setException((SystemException) e1);
				if (batch.getOperationMode() == 1) {
					throw e1;
				}
			}
		}
	}

	/**
	 * Checks that a row exists by reading the OID of the index attribute at row position 1. A
	 * RemoteException leaves the result false, and a bean with no such index entry also gives
	 * false.
	 */
	public boolean exists(MOID moid) {
		SnmpBeanMapping beanMapping = mappingTable.getBeanMapping(moid.getContext() + moid.getClassname());
		Collection<MappingEntry> attEntries = beanMapping.getAttEntries();
		boolean result = false;
		try {
			Iterator<MappingEntry> iter = attEntries.iterator();
			while (iter.hasNext()) {
				MappingEntry entry = iter.next();
				if (! (entry instanceof IndexEntry)) {
					continue;
				}
				IndexEntry ie = (IndexEntry) entry;
				int idxPos = ie.getRowIndex();
				if (idxPos == 1) { // and voila! first positional index.
					SnmpAdapter adap = getAdapter();
					ValueOrOid valueOrOid = ie.getValueOrOid(moid, ie.getAttribute(), false, adap);
					// When the first index maps to a constant, no read is made and the row is
					// taken to exist.
					if (valueOrOid.getType() == ValueOrOid.OID) {
						String oid = (String) valueOrOid.getValue();
						adap.getAttribute(oid, null);
					}
					result = true;
					break;
				}
			} // while-loop ends.

		} catch (RemoteException re) {
		}
		return result;
	}

	public long getDelayAfterSet(MOID moid) {
		String beanClassname = moid.getClassname();
		// The mapping is looked up by class name alone, without a context; with no mapping the
		// delay is 0.
		SnmpBeanMapping beanMapping = mappingTable.getBeanMapping(beanClassname);
		long delay;
		if (beanMapping != null) {
			delay = beanMapping.getDelayAfterSet();
		} else {
			delay = 0;
		}
		return delay;
	}
	/**
	 * Collects the configured timeouts for the requested attributes, keyed by attribute name. Only
	 * attributes found in both the request and the bean mapping with a non-null timeout are
	 * included, and a null array gives an empty map.
	 */
	public HashMap<String, String> getTimeouts(MOID moid, String[] attributes) {
		ArrayList<String> attributeList = new ArrayList<String>();
		if (attributes != null) {
			if (cat.isDebugEnabled()) {
				System.out.println();
				System.out.println("Attributes:");
			}
			for (int i = 0; i < attributes.length; i++) {
				if (cat.isDebugEnabled()) {
					System.out.println(attributes[i]);
				}
				attributeList.add(attributes[i]);
			}
		}
		HashMap<String, String> timeouts = new HashMap<String, String>();

		String beanClassname = moid.getClassname();
		SnmpBeanMapping beanMapping = mappingTable.getBeanMapping(beanClassname);
		Collection<MappingEntry> attEntries = beanMapping.getAttEntries();

		if (cat.isDebugEnabled()) {
			System.out.println();
			System.out.println("Mapping attribute names:");
		}
		Iterator<MappingEntry> iter = attEntries.iterator();
		while (iter.hasNext()) {
			MappingEntry entry = iter.next();
			String attName = entry.getAttribute();
			if (cat.isDebugEnabled()) {
				System.out.println(attName);
			}
			if (attributes != null && (attributeList.contains(attName))) {
				String timeout = entry.getTimeout();
				if (timeout != null) {
					timeouts.put(attName, timeout);
				}
			}
		}

		return timeouts;
	}
	/**
	 * Switches timeout keys from attribute names to OIDs through the OID-to-attribute map, storing
	 * each timeout under the OID and also under the form returned by the adapter's converter. For
	 * example, {"Speed": "500"} with {"ifSpeed": "Speed"} gives "500" under "ifSpeed" and under
	 * its converted form.
	 */
	public HashMap<Object, String> replaceAttributeNames(
			HashMap<Object, String> timeouts, 
			HashMap<String, String> atts) {
		HashMap<Object, String> newTimeMap = new HashMap<Object, String>();
		Iterator<String> iterator = atts.keySet().iterator();
		while (iterator.hasNext()) {
			String oid = iterator.next();
			String timeout = timeouts.get(atts.get(oid));
			if (timeout != null) {
				newTimeMap.put(oid, timeout);
				newTimeMap.put(
					adapter.getConverter().convertToSNMP(
						getEquipmentType(),
						oid,
						null),
					timeout);
			}
		}
		return newTimeMap;
	}


	public String getProtocol() {
		return "SNMP";
	}


	/**
	 * Rethrows any throwable without wrapping it. Because T is erased, a checked exception passes
	 * through undeclared, and the RuntimeException return type lets callers write "throw
	 * rethrow(t)" to end a method.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T {
		throw (T) thrown;
	}
}
