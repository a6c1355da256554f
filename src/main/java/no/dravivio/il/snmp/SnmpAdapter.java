/*
 * Declares the operations a device adapter offers: reading and writing single oids or batches,
 * reading tables and index tables in several forms, trap, ping and network-scan listeners, and
 * connection settings such as community, retries, timeout and IP aliases. The read, write and
 * table methods take a trailing context object that the caching wrapper passes through to the
 * adapter it wraps. SimplifiedCachedSNMPAdapter implements this interface by wrapping another
 * SnmpAdapter, so callers can use a cached and an uncached adapter alike.
 */
package no.dravivio.il.snmp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.msg.SystemException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Priority;

/**
 * All SNMP communication is served from this interface.
 */
public interface SnmpAdapter {

  /**
   * The caching wrapper forwards root MOID, type and all the property methods below to the adapter
   * it wraps.
   */
  public void setRootMoid(MOID rootMoid);
  public MOID getRootMoid();

  public String getType();

  /**
   * Readers for SnmpAdapter.
   */
  public abstract Object getAttribute(String oid, Object conn) throws SystemException;
  public abstract Map<String, ?> getAttributes(List<String> list, Object conn) throws SystemException;
  /**
   * In the caching wrapper, the overloads without supressError call these with false.
   */
  public abstract Object getAttribute(String oid, boolean supressError, Object conn) throws SystemException;
  /**
   * The caching wrapper looks up each requested oid in the returned map by its part before the
   * first dot, and caches only the values it finds that way.
   */
  public abstract Map<String, ?> getAttributes(List<String> list, boolean supressError, Object conn) throws SystemException;

  /**
   * Modifiers for SnmpAdapter.
   */
  public abstract Object setAttribute(String oid, Object value, Object conn) throws AttributeOperationException;
  public abstract Object setAttribute(String oid, Object value, Object conn, boolean supressError) throws AttributeOperationException;
  public abstract Map<String, ?> setAttributes(Map<String, ?> list, Object conn) throws AttributesOperationException;
  /**
   * The caching wrapper evicts cached values only for the keys of the returned map, and a null
   * return evicts nothing.
   */
  public abstract Map<String, ?> setAttributes(Map<String, ?> list, Object conn, boolean supressError) throws AttributesOperationException;

  /**
   * Getters for SnmpTable.
   */
  public SnmpTableIterator getSnmpTableIterator(String tableAttrOid, String[] columnOids, int maxRows, Object conn);
  public SnmpTableIterator getSnmpTableIterator(String tableAttrOid, String[] columnOids, String fromIndex, Object conn);
  public SnmpTableIterator getSnmpTableIterator(String oid, String[] columnOids, Object conn);

  public SnmpTable getTable(String tableAttrOid, String[] columnOids, int maxRows, Object conn);
  /**
   * The caching wrapper caches only the maxRows overload above; this form with fromIndex goes to
   * the device on each call.
   */
  public SnmpTable getTable(String tableAttrOid, String[] columnOids, String fromIndex, int maxRows, Object conn);
  
  /**
   * Through the caching wrapper, the overloads without an SnmpTable argument are cached, the
   * single-column one by way of the column-array one, and the two taking an existing table are
   * not.
   */
  public SnmpTable getIndexTable(String tableAttrOid, Object conn);
  public SnmpTable getIndexTable(String tableattrOid, String[] columnOids, String fromIndex, Object conn);
  public abstract SnmpTable getIndexTable(String tableOid, String columnName, String key, Object conn);
  public SnmpTable getIndexTable(String tableAttrOid, String fromIndex, Object conn);
  public SnmpTable getIndexTable(String tableAttrOid, SnmpTable tableAttr, String fromIndex, Object conn);
  public SnmpTable getIndexTable(String tableAttrOid, SnmpTable tableAttr, Object conn);
  /**
   * Properties for SnmpAdapter
   */
  public abstract boolean isConnected();
  public abstract void setConfig(SnmpProperties nc);
  public abstract SnmpProperties getConfig();
  public abstract void addTrapListener(TrapListener listener);
  public abstract void scanNetwork(String networkAddress, String oid, String community, int tries, int timeout, final ScanListener listener, Object object);
  public abstract void cancelScan(final ScanListener listener);
  public abstract void removeTrapListener(TrapListener listener);
  public abstract void setDebugLevel(Priority p);
  public abstract void setDebugCategoryName(String name);
  public abstract Priority getDebugLevel();
  public abstract String getDebugCategoryName();
  public abstract void setTrapsEnabled(boolean enabled);
  public abstract boolean getTrapsEnabled();
  public abstract void shutdown();
  public abstract String getCommunity();
  public abstract void setCommunity(String community);
  public abstract String getIp();
  public abstract SnmpValueConverter getConverter();
  public String getMappingType();
  public int getRetries();
  public int getTimeout();
  public void setPingEnabled(boolean enabled);
  public abstract void setStatisticsEnable(boolean enabled);
  public abstract boolean isStatisticsEnabled();
  public abstract String getStatistics();
  public abstract String getSerialNumber();

  public void addIpAlias(String ipAlias);
  public void removeIpAlias(String ipAlias);
  public Set<String> getIpAliases();
  public void setIpAliases(Set<String> ipAliases);
  public void verifyTrapReceiver() throws Exception;

  public void handlePingReport(PingReport pingReport);
  public void addPingReportListener(PingReportListener listener);
  public void setAccessHelper(IPAccessHelper accessHelper);
}
