/*
 * Publishes an attribute of a managed bean as a table bean in the management server, with rows
 * read from an SNMP table. get takes the SNMP table OID from the entry and reads the attribute's
 * table access and row-count constraint from the bean info. It then builds a row provider and
 * either creates a new table bean under a derived object id or returns the one already registered.
 * The nested row provider lists rows from an index table, caching large index tables per table OID
 * and start index, and streams attribute rows through an iterator that attaches a row MOID to each
 * row.
 */
package no.dravivio.il.snmp.strategy;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.mgt.AbstractGetRowIterator;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

public class ComplexTableStrategy extends AbstractMappingStrategy {
	
	static Category cat = Category.getInstance("mgt.snmp.MappingStrategy");
	/**
	 * Shared by every instance of this strategy and filled lazily by getServer.
	 */
	static ManagementServer server;
	
	/**
	 * Overwritten on each get call, so it holds the entry of the most recent call.
	 */
	protected MappingEntry mappingEntry;
	
	/**
         * Get an MOID pointing to the table for this attribute.
	 */
	public Object get(MOID moid, String attribute, MappingEntry mentry, 
			  boolean supressError, SnmpAdapter adapter){
		mappingEntry = mentry;
		// Entries are expected to come from this strategy's createEntry; any other MappingEntry
		// subtype fails this cast with a ClassCastException.
		ComplexTableEntry entry = (ComplexTableEntry) mentry;
		MOID tableMoid = null;
		ManagementServer srv = getServer();
		if (srv == null) {
		    cat.error("Could not connect to Management Server");
		} else {
		    String snmpOid = getOID(moid, attribute, entry, supressError, adapter);
		    if (snmpOid == null) {
			cat.error("Attribute " + attribute + " has no snmp mapping! moid = " + moid);
		    } else {
			String rowClassname = entry.getClassName();
			String oidPrefix = entry.getContext();
			String parentIndex = null;
			// Stays 0 if the bean info lookup below throws, which is the case the "table operation
			// disabled" warning reports.
			int tableAccess = 0;
			AxxIntConstraint rowsConstraint = null;
			try {
			    MBeanInfo parentInfo = srv.getMBeanInfo(moid);
			    MBeanAttributeInfo attInfo = 
				parentInfo.getAttribute(attribute);
			    if (attInfo != null) {
				tableAccess = attInfo.getTableAccess();
				String constrId = attInfo.getConstraintId();
				// The constraint registered under the attribute's constraint id must be an
				// AxxIntConstraint; a failed cast is caught below with tableAccess already set and
				// rowsConstraint left null.
				rowsConstraint = (AxxIntConstraint)
				    ConstraintRepositoryImpl.getInstance().
				    getConstraint(constrId);
			    } else {
				// Without attribute info the table gets access 3, which the debug message
				// describes as add/delete.
				tableAccess = 3;
				if (cat.isDebugEnabled()) {
				    cat.debug("Could not find attribute info for " + 
					      moid + ":" + attribute + 
					      ", table ops set to add/delete");
				}
			    }
			} catch (Exception e) {
			    cat.warn("Could not find bean info for " + 
				     moid + ", table operation disabled", e);
			}
			// The parent index is the text after the first colon of the object id, so "ifTable:3"
			// gives "3"; with no colon, indexOf returns -1 and the whole id is kept.
			if (entry.hasParentIndex()) {
			    String oid = moid.getObjectId().toString();
			    parentIndex = oid.substring(oid.indexOf(":")+1);
			}
			AxxMBTable.RowProvider rowProvider = 
			    getRowProvider(rowClassname, oidPrefix, snmpOid, 
					   parentIndex, rowsConstraint);
			tableMoid = new MOID("no.dravivio.mgt.AxxMBTable", 
					     createOid(attribute, moid, entry), 
					     moid.getResourceId());
			try {
			    // Querying first means repeated get calls for the same bean and attribute reuse
			    // the registered table; in that case the row provider built above is discarded.
			    MOIDList ml = srv.queryMBeans(tableMoid);
			    if (ml.size() == 0)	{
				// The signature order (RowProvider, int) must match the params array and the table
				// bean's constructor.
				String[] signature = new String[]{AxxMBTable.RowProvider.class.getName(), int.class.getName()};
				Object[] params = new Object[]{rowProvider, new Integer(tableAccess)};
				srv.create(tableMoid, params, signature);
			    }
			    else {
				tableMoid = (MOID) ml.get(0);
			    }
			}
			catch(Exception ex){
			    cat.error("ComplexTableStrategy get moid=" + moid + " attribute=" + attribute, ex);
			    // A failed query or create returns null; when the server or the OID is missing,
			    // tableMoid stays null and is returned below.
			    return null;
			}
		    }
		}
		return tableMoid;
	}
	
	/**
	 * Builds the table bean id from the context, the attribute and the instance id. With an empty
	 * MOID context, entry context "p." with attribute "rows" and id "ab" gives "p.rows.ab".
	 * Otherwise the MOID context replaces it and is also stripped from the id's front, so context
	 * "c1" with id "c1x7" gives "c1rows.x7"; an id shorter than the context throws
	 * StringIndexOutOfBoundsException.
	 */
	private String createOid(String attribute, MOID moid, MappingEntry entry) {
	    StringBuffer newOid = new StringBuffer();
	    if (moid.getContext().length() == 0) {
		if (entry.getContext() != null) {
		    newOid.append(entry.getContext());
		}
		newOid.append(attribute);
		newOid.append(".");
		newOid.append(moid.getObjectId().getId());
	    } else {
		newOid.append(moid.getContext());
		newOid.append(attribute);
		newOid.append(".");
		newOid.append(moid.getObjectId().getId().
			      substring(moid.getContext().length()));
	    }
	    return newOid.toString();
	}
	
	/**
	 * Protected factory so subclasses can supply a different row provider for the same parameters.
	 */
	protected AxxMBTable.RowProvider getRowProvider(String rowClassname, 
							String oidPrefix, 
							String snmpOid, 
							String parentIndex, 
							AxxIntConstraint rowsConstraint) {
	    return new ComplexTableRowProvider(rowClassname, oidPrefix, snmpOid, 
					       parentIndex, rowsConstraint);
	}
	
	
	/**
	 * Returns the configured table OID unchanged, whatever the bean; no instance index is
	 * appended.
	 */
	public String getOID(MOID mbean, String attribute, MappingEntry entry, 
			     boolean supressError, SnmpAdapter adapter){
		String snmpOid = ((ComplexTableEntry)entry).getSnmpOid();
		if(cat.isDebugEnabled())
			cat.debug("ComplexTableStrategy::getOID(" + mbean + " " + attribute + " " + "snmpOID=" + snmpOid );
		return snmpOid;
	}
	
	/**
	 * Writing is a no-op here, because the attribute's value is a table bean reference rather than
	 * an SNMP value.
	 */
	public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError, Object context) {
	}
		
	/**
	 * snmpOID and className are required, and a missing one returns null after readValue logs it.
	 * parentIndexed is optional and is true only for a case-insensitive "true". oidName is
	 * optional and passed through as read.
	 */
	public MappingEntry createEntry(String mbean, String attribute, Map fields) {
		String snmpOID = null;
		boolean parentInd = false;
		ComplexTableEntry entry = null;
		snmpOID = readValue(fields, "snmpOID", "value", 
				    mbean, attribute, true);
		if (snmpOID == null) return null;
		String className = readValue(fields, "className", "value", 
					     mbean, attribute, true);
		if (className == null) return null;
		String parIndStr = readValue(fields, "parentIndexed", "value", 
					     mbean, attribute, false);
		if (parIndStr != null) {
		    parentInd = parIndStr.equalsIgnoreCase("true");
		}
		String oidName = readValue(fields, "oidName", "value", 
					   mbean, attribute, false);
		if(cat.isDebugEnabled())
			cat.debug("ComplexTableStrategy: create entry " + mbean + " " + attribute + " " + snmpOID + " " + className + " " + parentInd );
		entry = new ComplexTableEntry(mbean, attribute, snmpOID, 
					      oidName, className, parentInd, 
					      this);
		return entry;
	}
	
	/**
	 * fields maps a tag name to a map of attribute name to value. A missing tag is logged only
	 * when mustExist is set, and null is returned. A present tag that lacks attrName is always
	 * logged, with a message naming snmpOID whatever the tag.
	 */
	protected String readValue(Map fields, String tagname, String attrName, 
				   String mbean, String attribute, 
				   boolean mustExist) {
	    Map values = (Map) fields.get(tagname);
	    if (values == null) {
		if (mustExist) {
		    cat.error(getClass().getName() + ": " + tagname + " not defined for " + mbean + "." + attribute);
		}
		return null;
	    }
	    String retval = (String)values.get(attrName);
	    if (retval == null) {
		cat.error("ComplexTableStrategy: snmpOID missing value for " + mbean + "." + attribute);
	    }
	    return retval;
	}

	/**
	 * A null lookup result leaves server null, so the next call tries the lookup again.
	 */
	protected ManagementServer getServer() {
	    if (server == null) {
		server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
	    }
	    return server;
	}
	
	public static class ComplexTableRowProvider implements AxxMBTable.RowProvider
	{
		protected String tableOid;
		protected String startIndex;
		protected String oidPrefix;
		protected String rowClassname;
		protected AxxIntConstraint rowsConstraint;

		protected transient SnmpAdapter adapter = null;
		/**
		 * Index tables with more rows than this are kept in tableCache for reuse.
		 */
		protected int CACHE_THRESHOLD = 20;

		public ComplexTableRowProvider(String rowClassname, String oidPrefix, String tableOid, String startIndex, 
					       AxxIntConstraint rowsConstraint)
			{
				this.tableOid = tableOid;
				this.oidPrefix = oidPrefix;
				this.startIndex = startIndex;
				this.rowClassname = rowClassname;
				this.rowsConstraint = rowsConstraint;
			}

		/**
		 * mr must be an SnmpResource. The cached index table, or null, is passed to getIndexTable,
		 * and the result is stored only when it has more than CACHE_THRESHOLD rows. Each row id is
		 * the optional prefix, the table OID, a colon and the row's first index column, e.g.
		 * "1.2.3" with index "5" gives "1.2.3:5".
		 */
		public MOID[] getRows(ManagedResource mr)
			{
				SnmpResource resource = (SnmpResource)mr;
				RID rid = resource.getRID();

				SnmpAdapter adpt = resource.getAdapter();
				String tblOid = tableOid;
				SnmpTable table = null;
				String hashKey = null;
				if (startIndex != null) {
				    hashKey = tblOid + ":" + startIndex;
				} else {
				    hashKey = tblOid;
				}
				// The cache key is taken before oidPrefix is applied, so keys never include the
				// prefix.
				table = tableCache.get(hashKey);
				table = adpt.getIndexTable(tblOid, table, startIndex, null);
				// Only large tables are stored, and a stored entry is kept even when a later read
				// returns 20 rows or fewer.
				if (table.getRowCount() > CACHE_THRESHOLD) {
				    tableCache.put(hashKey, table);
				}
				if(oidPrefix != null)
					tblOid = oidPrefix + tblOid;
				MOID[] moids = new MOID[table.getRowCount()];
				for (int i = 0; i < moids.length; i++) {
					String id = tblOid + ":" + (String) table.getValueAt(i, 0);
					moids[i] = new MOID(rowClassname, id, rid);
				}

				return moids;
			}

		/**
		 * Wraps getRows in a local AbstractGetRowIterator subclass whose fetchRows calls back into
		 * this provider.
		 */
		public AxxIterator getRowIterator(final ManagedResource mr, final String[] fields)
			{
				class GetRowIterator extends AbstractGetRowIterator{
			
					public MOID[] fetchRows(ManagedResource mr) {
						return getRows(mr);
					}
				
					public GetRowIterator(ManagedResource mr, String fields[]) {
					super(mr, fields);
					}
				}
				
				return new GetRowIterator(mr,fields);
			}

		/**
		 * Per-provider cache of index tables, keyed by table OID or table OID plus ":" plus start
		 * index, as built in getRows.
		 */
		private HashMap<String, SnmpTable> tableCache = new HashMap<String, SnmpTable>();

		public String getRowClassname() {
			return rowClassname;
		}

		public AxxIntConstraint getRowsConstraint() {
			return rowsConstraint;
		}

		/**
		 * Turns each chunk of SNMP table rows into AttributeList objects, one per row.
		 */
		private class IndexedIterator extends AbstractAxxIterator {

			private SnmpTableIterator sti;
			private RID rid;

			public IndexedIterator(SnmpTableIterator sti, RID rid) {
				this.sti = sti;
				this.rid = rid;
			}

			/**
			 * Returns null once the underlying iterator yields no table. Each row maps column
			 * names to values, and when an index table exists it also gets an "Id" MOID built from
			 * that table's first column at the same row position. This relies on both tables
			 * having equal row counts, which is checked only when debug logging is on.
			 */
			public Object[] next_n(int num) {
				SnmpTable st = sti.next_n_table(num);
				if(cat.isDebugEnabled() && st != null)
					cat.debug("sti returned: " + st.print_table());
				if (st == null)
					return null;
				
				SnmpTable stidx = st.getIndexTable();
				// These consistency checks run only when debug logging is enabled.
				if(cat.isDebugEnabled()) {
					if(tableOid == null)
						cat.error("tableOid == null");	
					if(stidx == null)
						cat.error("stidx==null");	
					if (stidx != null && st.getRowCount() != stidx.getRowCount())
						cat.error("st.getRows(): " + st.getRowCount() + " but stidx.getRows(): " + stidx.getRowCount() );
				}
				
				Object[] objs = new Object[st.getRowCount()];
				
				for (int i = 0; i < st.getRowCount(); i++) {
					AttributeList hm = new AttributeList();
					
					for (int j = 0; j < st.getColumnCount(); j++) {
						hm.add(st.getColumnName(j), st.getValueAt(i, j));
					}
					
					if(stidx != null) {
						StringBuffer id = new StringBuffer();
						if(oidPrefix != null)
							id.append(oidPrefix);
						id.append(tableOid);
						id.append(":");
						id.append(stidx.getValueAt(i,0));
						hm.add("Id", new MOID(rowClassname, id.toString(), rid));
					}
					
					if(cat.isDebugEnabled()) {
						cat.debug("obj[" + i + "] = " + hm); 
					}
					
					objs[i] = hm;
				}
				return objs;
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
		}

		/**
		 * The iterator's bean MOID uses oidPrefix as its object id; the overload with startIndex
		 * is used only when a parent index was set.
		 */
		public AxxIterator getAttributes(ManagedResource mr, String fields[])
			{
				SnmpResource resource = (SnmpResource)mr;
				RID rid = resource.getRID();
				MOID bean = new MOID(rowClassname, oidPrefix, rid);
				SnmpTableIterator sti;
				if (startIndex == null)
				    sti = resource.getIterator(bean, tableOid, fields, false);
				else
				    sti = resource.getIterator(bean, tableOid, fields, startIndex, false);

				return new IndexedIterator(sti, rid);
			}
		
	}

}
