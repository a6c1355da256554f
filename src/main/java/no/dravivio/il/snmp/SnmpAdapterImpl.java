package no.dravivio.il.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.im.common.ComProperties;
import no.dravivio.mgt.AttributesOperationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.RetrievalEvent;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * The SnmpAdapter over SNMP4J (SNMP v2c). OIDs are given by name or number; names are resolved
 * through the MIB modules of the properties' MIB list. Read results are keyed by the requested
 * OID without its instance part, in the form asked. No answer gives an EnvironmentException; an
 * instance the device does not have gives a RemoteException unless errors are suppressed.
 */
public class SnmpAdapterImpl extends AbstractSnmpAdapter {

    /** The adapter type, used to pick the MIB list of a config entry. */
    public static final String TYPE = "SNMP4J";

    /** Rows asked per GETBULK when walking tables. */
    static final int BULK_ROWS = 10;

    /** The SNMP session shared by all adapters and pingers. */
    private static Snmp session;

    private String debugCategoryName = "il.snmp.SnmpAdapterImpl";

    /** Running scans, by listener. */
    private final Map<ScanListener, SnmpNetworkScan> scans =
        new HashMap<ScanListener, SnmpNetworkScan>();

    /**
     * Creates an adapter for the device the properties name (Ip, Port, Community, Retries,
     * Timeout, MIB list and config entry).
     */
    public SnmpAdapterImpl(SnmpProperties settings) {
        super(settings);
        setConverter(new SnmpValueConverterImpl(this));
    }

    /** Returns the SNMP session shared by adapters and pingers, opening it on first use. */
    static synchronized Snmp getSession() {
        if (session == null) {
            try {
                Snmp s = new Snmp(new DefaultUdpTransportMapping());
                s.listen();
                session = s;
            } catch (IOException e) {
                throw new EnvironmentException("Cannot open SNMP session", e);
            }
        }
        return session;
    }

    /** Returns a v2c target for ip at this adapter's port. */
    CommunityTarget<UdpAddress> createTarget(String ip, String community, int retries,
                                             long timeout) {
        int port = getConfig().getPort();
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
            new UdpAddress(ip + "/" + (port > 0 ? port : SnmpConstants.DEFAULT_PORT)),
            new OctetString(community != null ? community : SnmpConstants.DEFAULT_COMMUNITY));
        target.setVersion(org.snmp4j.mp.SnmpConstants.version2c);
        target.setRetries(Math.max(0, retries));
        target.setTimeout(timeout > 0 ? timeout : SnmpConstants.DEFAULT_TIMEOUT);
        return target;
    }

    /** Returns the resolver for this adapter's MIB list (the standard MIBs if it is empty). */
    SnmpMibResolver getMibResolver() {
        Collection mibs = getConfig().getMibList();
        if (mibs == null || mibs.isEmpty()) {
            mibs = SnmpFactoryImpl.STD_MIBS;
        }
        return SnmpMibResolver.getInstance(mibs);
    }

    private Logger log() {
        return Logger.getLogger(debugCategoryName);
    }

    public String getType() {
        return TYPE;
    }

    // ---------------------------------------------------------------- requests

    /**
     * Sends pdu to the device and returns the response. Throws EnvironmentException when the
     * device does not answer or is held off after a recent failure.
     */
    private PDU send(PDU pdu, long timeout) {
        String ip = getCurrentIp();
        boolean skip;
        try {
            skip = skipOperation();
        } catch (RuntimeException e) {
            // No signature config for this type: nothing to hold off by
            log().debug("Hold-off setting not readable for " + getMappingType(), e);
            skip = false;
        }
        if (skip) {
            throw new EnvironmentException("No contact with " + ip + " (holding off)");
        }
        long start = System.currentTimeMillis();
        ResponseEvent<UdpAddress> event;
        try {
            event = getSession().send(pdu, createTarget(ip, getCommunity(), getRetries(), timeout));
        } catch (IOException e) {
            registerNoContact();
            throw new EnvironmentException("Cannot send to " + ip, e);
        }
        if (event == null || event.getResponse() == null) {
            registerNoContact();
            throw new EnvironmentException("No answer from " + ip);
        }
        registerOperationTime(System.currentTimeMillis() - start);
        return event.getResponse();
    }

    /** Throws e unless errors are suppressed. */
    private void fail(boolean supressError, SystemException e) {
        if (!supressError) {
            throw e;
        }
        if (log().isDebugEnabled()) {
            log().debug("Suppressed: " + e.getMessage());
        }
    }

    /**
     * Returns the numeric OID to ask for oid: a scalar named without instance gets ".0". Null if
     * a name is unknown.
     */
    private OID instanceOid(SnmpMibResolver mibs, String oid) {
        OID num = mibs.resolve(oid);
        if (num != null && mibs.isScalar(oid)) {
            num.append(0);
        }
        return num;
    }

    /**
     * Returns the result key for oid: the OID without its instance part, in the form asked
     * (sysDescr.0 and sysDescr give sysDescr, 1.3.6.1.2.1.1.2.0 gives 1.3.6.1.2.1.1.2). A number
     * the MIB does not know loses a trailing ".0" only.
     */
    private String resultKey(SnmpMibResolver mibs, String oid) {
        if (!SnmpMibResolver.isNumeric(oid)) {
            int dot = oid.indexOf('.');
            return dot < 0 ? oid : oid.substring(0, dot);
        }
        int len = mibs.objectLength(mibs.resolve(oid));
        if (len < 0) {
            return oid.endsWith(".0") ? oid.substring(0, oid.length() - 2) : oid;
        }
        String lead = oid.startsWith(".") ? "." : "";
        String[] parts = (lead.length() > 0 ? oid.substring(1) : oid).split("\\.");
        StringBuilder sb = new StringBuilder(lead);
        for (int i = 0; i < len && i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the request timeout: the largest timeout the context (a map of timeouts in ms by
     * OID, as given or as SNMP OID) holds for the asked OIDs, else the configured one.
     */
    private long timeoutFor(Object context, List<String> asked, SnmpMibResolver mibs) {
        long timeout = getTimeout();
        if (context instanceof Map) {
            Map timeouts = (Map) context;
            long max = -1;
            for (String oid : asked) {
                Object t = timeouts.get(oid);
                if (t == null) {
                    t = timeouts.get(mibs.resolve(oid));
                }
                if (t != null) {
                    try {
                        max = Math.max(max, Long.parseLong(t.toString().trim()));
                    } catch (NumberFormatException e) {
                        log().warn("Bad timeout " + t + " for " + oid);
                    }
                }
            }
            if (max > 0) {
                timeout = max;
            }
        }
        return timeout;
    }

    /**
     * Reads the OIDs in one GET. The context may be a map of timeouts (ms) by OID.
     */
    public Map<String, ?> getAttributes(List<String> oids, boolean supressError, Object context)
        throws SystemException {
        Map<String, Object> result = new HashMap<String, Object>();
        if (oids == null || oids.isEmpty()) {
            return result;
        }
        SnmpMibResolver mibs = getMibResolver();
        List<String> asked = new ArrayList<String>();
        List<OID> numeric = new ArrayList<OID>();
        for (String oid : oids) {
            OID num = instanceOid(mibs, oid);
            if (num == null) {
                fail(supressError, new RemoteException("Unknown OID " + oid));
            } else {
                asked.add(oid);
                numeric.add(num);
            }
        }
        long timeout = timeoutFor(context, asked, mibs);
        while (!numeric.isEmpty()) {
            PDU pdu = new PDU();
            pdu.setType(PDU.GET);
            for (OID num : numeric) {
                pdu.add(new VariableBinding(num));
            }
            PDU response = send(pdu, timeout);
            int status = response.getErrorStatus();
            int index = response.getErrorIndex() - 1;
            if (status == PDU.noSuchName && index >= 0 && index < asked.size()) {
                // A v1 style answer: leave out the missing one and ask again for the rest
                fail(supressError, new RemoteException("No such instance: " + asked.get(index)));
                asked.remove(index);
                numeric.remove(index);
                continue;
            }
            if (status != PDU.noError) {
                fail(supressError, new RemoteException("GET " + asked + " failed: "
                                                       + response.getErrorStatusText()));
                return result;
            }
            for (int i = 0; i < asked.size() && i < response.size(); i++) {
                VariableBinding vb = response.get(i);
                if (vb.getVariable() == null || vb.getVariable().isException()) {
                    fail(supressError, new RemoteException("No such instance: " + asked.get(i)));
                } else {
                    result.put(resultKey(mibs, asked.get(i)), convertToJava(vb));
                }
            }
            break;
        }
        return result;
    }

    /**
     * Writes the values in one SET, each converted to the SNMP type of its MIB syntax. Returns
     * the values the device answered, keyed by OID as given; null when the device refuses and
     * errors are suppressed.
     */
    public Map<String, ?> setAttributes(Map<String, ?> list, Object context) {
        return setAttributes(list, context, false);
    }

    public Map<String, ?> setAttributes(Map<String, ?> list, Object context, boolean supressError) {
        SnmpMibResolver mibs = getMibResolver();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (list == null || list.isEmpty()) {
            return result;
        }
        PDU pdu = new PDU();
        pdu.setType(PDU.SET);
        List<String> asked = new ArrayList<String>();
        for (Map.Entry<String, ?> e : list.entrySet()) {
            String oid = e.getKey();
            OID num = instanceOid(mibs, oid);
            if (num == null) {
                throw new AttributesOperationException("Unknown OID " + oid);
            }
            if (e.getValue() == null) {
                throw new AttributesOperationException("No value to set for " + oid);
            }
            Variable value;
            try {
                value = (Variable) getConverter().convertToSNMP(getMappingType(), oid, e.getValue());
            } catch (RuntimeException ex) {
                throw new AttributesOperationException("Cannot convert " + e.getValue() + " for "
                                                       + oid + ": " + ex.getMessage());
            }
            pdu.add(new VariableBinding(num, value));
            asked.add(oid);
        }
        PDU response = send(pdu, timeoutFor(context, asked, mibs));
        if (response.getErrorStatus() != PDU.noError) {
            int index = response.getErrorIndex() - 1;
            String which = (index >= 0 && index < asked.size()) ? " for " + asked.get(index) : "";
            fail(supressError, new RemoteException("SET failed" + which + ": "
                                                   + response.getErrorStatusText()));
            return null;
        }
        for (int i = 0; i < asked.size() && i < response.size(); i++) {
            result.put(asked.get(i), convertToJava(response.get(i)));
        }
        return result;
    }

    // ---------------------------------------------------------------- tables

    /** A row read from a table: its index and its column values (Java). */
    static class Row {
        OID index;
        Object[] values;
    }

    /** A chunk of rows; complete when the walk reached the end of the rows asked for. */
    static class Chunk {
        List<Row> rows = new ArrayList<Row>();
        OID last;
        boolean complete;
    }

    /** Returns the numeric OIDs of the columns, throwing RemoteException for unknown names. */
    OID[] resolveColumns(String[] columnOids) {
        SnmpMibResolver mibs = getMibResolver();
        OID[] cols = new OID[columnOids.length];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = mibs.resolve(columnOids[i]);
            if (cols[i] == null) {
                throw new RemoteException("Unknown column OID " + columnOids[i]);
            }
        }
        return cols;
    }

    /** Returns the index OID from which a walk finds the rows whose index starts with prefix. */
    private static OID before(OID prefix) {
        OID lower = new OID(prefix);
        if (lower.last() == 0) {
            lower.removeLast();
        } else {
            lower.set(lower.size() - 1, lower.last() - 1);
            lower.append(-1);
        }
        return lower.size() == 0 ? null : lower;
    }

    /**
     * Reads up to maxRows rows (all if maxRows is 0 or less) of the columns with an index after
     * `after` (null: from the first row) and starting with prefix (null: any), by GETBULK.
     */
    Chunk readRows(OID[] columns, OID after, OID prefix, int maxRows) {
        Chunk chunk = new Chunk();
        if (columns.length == 0) {
            chunk.complete = true;
            return chunk;
        }
        String ip = getCurrentIp();
        TableUtils utils = new TableUtils(getSession(), new DefaultPDUFactory(PDU.GETBULK));
        utils.setMaxNumRowsPerPDU(maxRows > 0 ? Math.min(maxRows, BULK_ROWS) : BULK_ROWS);
        utils.setRowLimit(maxRows > 0 ? maxRows : 0);
        OID lower = after != null ? after : (prefix != null ? before(prefix) : null);
        OID upper = prefix != null ? prefix.nextPeer() : null;
        long start = System.currentTimeMillis();
        List<TableEvent> events = utils.getTable(
            createTarget(ip, getCommunity(), getRetries(), getTimeout()), columns, lower, upper);
        int raw = 0;
        for (TableEvent e : events) {
            if (e.getStatus() == RetrievalEvent.STATUS_ROW_LIMIT_REACHED) {
                continue;
            }
            if (e.isError()) {
                if (e.getStatus() == RetrievalEvent.STATUS_TIMEOUT) {
                    registerNoContact();
                    throw new EnvironmentException("No answer from " + ip);
                }
                throw new RemoteException("Table walk failed at " + ip + ": " + e.getErrorMessage());
            }
            if (e.getIndex() == null) {
                continue;
            }
            raw++;
            chunk.last = e.getIndex();
            if (prefix != null && !e.getIndex().startsWith(prefix)) {
                continue;
            }
            Row row = new Row();
            row.index = e.getIndex();
            row.values = new Object[columns.length];
            VariableBinding[] vbs = e.getColumns();
            for (int c = 0; vbs != null && c < vbs.length && c < columns.length; c++) {
                row.values[c] = vbs[c] == null ? null : convertToJava(vbs[c]);
            }
            chunk.rows.add(row);
        }
        registerOperationTime(System.currentTimeMillis() - start);
        chunk.complete = maxRows <= 0 || raw < maxRows;
        return chunk;
    }

    /** Builds a table with the given column names and an index table (column "Index"). */
    static SnmpTable buildTable(String[] columnNames, List<Row> rows) {
        SnmpTable table = new SnmpTable(columnNames);
        SnmpTable index = new SnmpTable(new String[] { "Index" });
        table.growTo(rows.size());
        index.growTo(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            index.setValueAt(i, 0, row.index.toDottedString());
            for (int c = 0; c < columnNames.length; c++) {
                table.setValueAt(i, c, row.values[c]);
            }
        }
        table.setIndexTable(index);
        return table;
    }

    /** Returns the OID of the index prefix, or null for none. */
    private static OID prefixOid(String fromIndex) {
        if (fromIndex == null || fromIndex.trim().length() == 0) {
            return null;
        }
        String s = fromIndex.trim();
        return new OID(s.startsWith(".") ? s.substring(1) : s);
    }

    public SnmpTable getTable(String tableOid, String[] columnOids, int maxRows, Object context) {
        return getTable(tableOid, columnOids, null, maxRows, context);
    }

    /**
     * Reads up to maxRows rows (all if 0 or less) of the columns, only rows whose index starts
     * with fromIndex if it is given. Columns are named as asked.
     */
    public SnmpTable getTable(String tableOid, String[] columnOids, String fromIndex, int maxRows,
                              Object context) {
        if (columnOids == null) {
            columnOids = new String[0];
        }
        Chunk chunk = readRows(resolveColumns(columnOids), null, prefixOid(fromIndex), maxRows);
        return buildTable(columnOids, chunk.rows);
    }

    /**
     * Returns the OID of the first column of tableOid (a table or entry), by asking the device
     * for the first object in the entry; null if the table is empty.
     */
    private OID firstColumn(String tableOid) {
        OID entry = getMibResolver().resolveEntry(tableOid);
        if (entry == null) {
            throw new RemoteException("Unknown table OID " + tableOid);
        }
        PDU pdu = new PDU();
        pdu.setType(PDU.GETNEXT);
        pdu.add(new VariableBinding(entry));
        PDU response = send(pdu, getTimeout());
        if (response.getErrorStatus() != PDU.noError || response.size() == 0) {
            return null;
        }
        VariableBinding vb = response.get(0);
        if (vb.getVariable().isException() || !vb.getOid().startsWith(entry)
            || vb.getOid().size() <= entry.size()) {
            return null;
        }
        return new OID(vb.getOid().getValue(), 0, entry.size() + 1);
    }

    /**
     * Returns the index table (one column "Index" with the row indexes) of tableOid, read from
     * the first of columnOids (the table's first column if none), only rows whose index starts
     * with fromIndex if given.
     */
    public SnmpTable getIndexTable(String tableOid, String[] columnOids, String fromIndex,
                                   Object context) {
        OID column;
        if (columnOids != null && columnOids.length > 0 && columnOids[0] != null) {
            column = resolveColumns(new String[] { columnOids[0] })[0];
        } else {
            column = firstColumn(tableOid);
        }
        List<Row> rows = column == null ? new ArrayList<Row>()
            : readRows(new OID[] { column }, null, prefixOid(fromIndex), 0).rows;
        return buildTable(new String[0], rows).getIndexTable();
    }

    public SnmpTable getIndexTable(String tableOid, Object context) {
        return getIndexTable(tableOid, (String[]) null, null, context);
    }

    public SnmpTable getIndexTable(String tableOid, String columnName, String key, Object context) {
        return getIndexTable(tableOid, new String[] { columnName }, key, context);
    }

    public SnmpTable getIndexTable(String tableOid, String fromIndex, Object context) {
        return getIndexTable(tableOid, (String[]) null, fromIndex, context);
    }

    /**
     * Reads the index table again from the device; prevIdx, the caller's earlier copy, is only
     * replaced.
     */
    public SnmpTable getIndexTable(String tableOid, SnmpTable prevIdx, String fromIndex,
                                   Object context) {
        return getIndexTable(tableOid, (String[]) null, fromIndex, context);
    }

    /**
     * Returns an iterator walking the columns in chunks, only rows whose index starts with
     * startIndex if given, skipping the first `start` rows.
     */
    public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs,
                                                  String startIndex, int start, Object context) {
        if (columnOIDs == null) {
            columnOIDs = new String[0];
        }
        return new SnmpTableIteratorImpl(this, columnOIDs, resolveColumns(columnOIDs),
                                         prefixOid(startIndex), start);
    }

    /**
     * Returns the table holding the column oid, in the form asked (ifDescr.3 gives ifTable), or
     * oid itself when it is no known column.
     */
    public String getTableOidForColumn(String oid) {
        String table = getMibResolver().getTableForColumn(oid);
        return table != null ? table : oid;
    }

    // ---------------------------------------------------------------- the rest

    /**
     * Asks each address of networkAddress (a.b.c.d, a.b.c.d/n or a.b.c.d-e.f.g.h) for oid in the
     * background and reports those that answer to the listener.
     */
    public void scanNetwork(String networkAddress, String oid, String community, int tries,
                            int timeout, final ScanListener listener, Object handback) {
        OID num = instanceOid(getMibResolver(), oid);
        if (num == null) {
            throw new RemoteException("Unknown OID " + oid);
        }
        SnmpNetworkScan scan = new SnmpNetworkScan(this, SnmpNetworkScan.addresses(networkAddress),
                                                   num, community, tries, timeout, listener, handback);
        synchronized (scans) {
            scans.put(listener, scan);
        }
        scan.start();
    }

    /** Stops the scan reporting to listener; the listener then gets scanFinished. */
    public void cancelScan(final ScanListener listener) {
        SnmpNetworkScan scan;
        synchronized (scans) {
            scan = scans.remove(listener);
        }
        if (scan != null) {
            scan.cancel();
        }
    }

    /** Forgets a scan that ended. */
    void scanEnded(SnmpNetworkScan scan) {
        synchronized (scans) {
            if (scans.get(scan.getListener()) == scan) {
                scans.remove(scan.getListener());
            }
        }
    }

    public void setDebugLevel(Priority p) {
        Logger.getLogger(debugCategoryName).setLevel(
            (p == null || p instanceof Level) ? (Level) p : Level.toLevel(p.toInt()));
    }

    public Priority getDebugLevel() {
        return Logger.getLogger(debugCategoryName).getEffectiveLevel();
    }

    public void setDebugCategoryName(String name) {
        if (name != null) {
            debugCategoryName = name;
        }
    }

    public String getDebugCategoryName() {
        return debugCategoryName;
    }

    /** Stops running scans and releases the adapter's pinged addresses. */
    public void shutdown() {
        List<SnmpNetworkScan> running;
        synchronized (scans) {
            running = new ArrayList<SnmpNetworkScan>(scans.values());
            scans.clear();
        }
        for (SnmpNetworkScan scan : running) {
            scan.cancel();
        }
        super.shutdown();
    }

    protected NEPinger createNEPinger(String ip, String community, int retries, long timeout) {
        return new NEPingerImpl(this, ip, community, retries, timeout);
    }

    /** Creates the trap receiver shared by all adapters; called once, from the constructor. */
    protected SnmpTrapReceiver getTrapReceiver(ComProperties settings) {
        return new SnmpTrapReceiverImpl(settings);
    }

    /** Throws when there is no trap receiver or it is not listening. */
    public void verifyTrapReceiver() throws Exception {
        if (trapReceiver == null) {
            throw new Exception("No trap receiver");
        }
        if (trapReceiver instanceof SnmpTrapReceiverImpl) {
            ((SnmpTrapReceiverImpl) trapReceiver).verify();
        }
    }
}
