/*
 * Base SNMP adapter for one network element that keeps its settings, its alias IPs, its trap
 * subscriptions, ping state and timing statistics. It leaves the protocol work, pinger creation
 * and trap receiver creation to subclasses. All instances share one static trap receiver, created
 * by the first adapter built. Each adapter registers its own inner listener with that receiver for
 * its primary IP and every alias. Incoming traps and connection events go through that inner
 * listener, which drops repeated connection changes and false reboots before fanning out to this
 * adapter's own listener list. Single-OID reads and writes are wrapped into map-based calls that
 * subclasses implement.
 */
package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.Statistics;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.im.common.ComProperties;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

public abstract class AbstractSnmpAdapter implements SnmpAdapter {
    /**
     * Polling interval in milliseconds (60 s) that every pinger made by createNEPinger(String) is
     * given.
     */
    private final int PING_INTERVAL = 60 * 1000;
    private static Logger cat =
        Logger.getLogger("il.snmp.AbstractSnmpAdapter");
    /**
     * Whether the inner trapListener is currently registered with the shared receiver;
     * setTrapsEnabled reads it so registration and removal each happen only once per transition.
     */
    public boolean hasAddedTrapListener = false;
    /**
     * Shared by all adapters and set by the first constructor to run; globalShutdown shuts it down
     * for everyone.
     */
    public static SnmpTrapReceiver trapReceiver = null;

    /** Alternate or alias ip's for device mapped to this NetworkElement. */
    private Set<String> ipAliases = new HashSet<String>();

    /**
     * Tracks changes and updates to sysUpTime to avoid false signalling.
     */
    protected boolean isConnected = true;
    /**
     * Internal clock and device sysUpTime stored from the last reboot event that was passed on; -1
     * means none has been seen, so the first reboot is always passed on.
     */
    private long internalTimeOnLastRebootEvent = -1;
    private long sysTimeOnLastRebootEvent = -1;

    private SnmpValueConverter converter;

    /**
     * Replaced in the constructor; the default only covers reads made before that assignment.
     */
    private SnmpProperties settings = new SnmpProperties(null, null);

    /**
     * Outside listeners that receive this adapter's traps and connection events; guarded by its
     * own monitor, and getListeners hands out snapshots of it.
     */
    private Collection<TrapListener> trapListeners =
        new ArrayList<TrapListener>();

    private Collection<PingReportListener> pingReportListeners = new ArrayList<PingReportListener>();

    /**
     * When set, it decides which interface getCurrentIp returns.
     */
    protected IPAccessHelper ipAccessHelper = null;

    /**
     * Minimum difference between the actual delivered sysUpTime in a trap and
     * its expected value (based on the last time received and the current
     * internal time).
     * 
     * The expected value of sysUpTime is based on values from the mib.
     */
    public static final long UNCERTAINTY_EXPECTED_SYSTIME = 1600 * 10;

    /**
     * Time in milliseconds of the last failed contact; 0 means no failure yet, so the hold-off
     * check in skipOperation never matches at start.
     */
    private long lastUnsuccessfulOp = 0;

    /**
     * Default hold-off in milliseconds, replaced once from the HoldOffTime config value when one
     * exists.
     */
    private long HOLDOFF_TIME = 20000L;
    private boolean holdofftimeset = false;

    private boolean enableStatistics = false;
    /**
     * Two views of operation times: samples from the last 5 minutes and the last 20 samples,
     * filled only while statistics are enabled.
     */
    private Statistics last5mins = new Statistics(Statistics.TIME_WINDOW, 5 * 60);
    private Statistics last20ops = new Statistics(Statistics.COUNT_WINDOW, 20);

    private MOID rootMoid;

    public void setRootMoid(MOID rootMoid) {
        this.rootMoid = rootMoid;
    }

    public MOID getRootMoid() {
        return rootMoid;
    }

    /**
     * Single listener instance registered with the shared receiver under every IP of this adapter,
     * so removing it by identity detaches the adapter.
     */
    protected TrapListener trapListener = new TrapListener() {

        public void trapReceived(TrapEvent e) {
            fireTrapReceived(e);

        }

        public void trapsReceived(List<TrapEvent> traps) {
            fireTrapsReceived(traps);
        }

        public void connectionMgtChange(ConnectionMgtEvent evt) {
            ConnectionMgtEvent orgevt = evt;

            // CONNECTION_LOST and CONNECTION_OK events are passed on only when they change
            // isConnected, so repeats collapse into a single transition. Other types pass through
            // unchanged.
            switch (evt.getType()) {
            case ConnectionMgtEvent.CONNECTION_LOST:
                if (!isConnected) {
                    // supress duplicat disconnect event.
                    evt = null;
                } else {
                    isConnected = false;
                }
                break;

            case ConnectionMgtEvent.CONNECTION_OK:
                if (isConnected) {
                	// supress reconnect event if already connected
                    evt = null;
                } else {
                    isConnected = true;
                }
                break;

            case ConnectionMgtEvent.REBOOT:
                // Worked case: last internal 1,000,000 and sysUpTime 100,000; now internal
                // 1,060,000 gives expSys 100,000 + 6,000 = 106,000. A reported 105,000 is within
                // 16,000 ticks and is dropped as noise, while a reported 500 means a real restart
                // and is passed on.
                long lastInternalTime = internalTimeOnLastRebootEvent;
                long lastSysTime = sysTimeOnLastRebootEvent;
                long internalTime = evt.getInternalTime();
                long sysTime = evt.getSysUpTime();
                // 1 tick = 10 ms
                long expSys =
                    lastSysTime + (internalTime - lastInternalTime) / 10;
                // A dropped reboot leaves the stored pair unchanged, so the next reboot event is
                // still measured against the last one passed on.
                if (lastInternalTime != -1
                    && Math.abs(expSys - sysTime) < UNCERTAINTY_EXPECTED_SYSTIME) {
                    evt = null;
                } else {
	                internalTimeOnLastRebootEvent=internalTime;
	                sysTimeOnLastRebootEvent=sysTime;
                }
                
                break;

            default:
                break;
            }
            // A null event here means one of the cases above suppressed it.
            if (evt != null) {
                cat.debug("Sending event from ip=" + getIp() + " - " + evt);
                fireConnectionMgtChange(evt);
            } else {
                cat.debug("Supressing event " + orgevt);
            }

        }
    };
    
    private NeStatusHandler neStatus;

    public NeStatusHandler getNeStatusHandler() {
        return neStatus;
    }

    /**
     * Keeps the status handler's community in step with the settings for the primary IP.
     */
    public synchronized void setCommunity(String c) {
        this.settings.setCommunity(c);
        neStatus.setCommunity(settings.getIp(), settings.getCommunity());
    }

    /**
     * The neStatus handler is built before setConfig runs, so setConfig can add the primary IP to
     * it. getTrapReceiver is called while the subclass constructor has not yet run, so an override
     * must not depend on subclass fields.
     */
    public AbstractSnmpAdapter(SnmpProperties settings) {
        this.settings = settings;
        neStatus = new NeStatusHandler(this);
        setConfig(settings);
        if (trapReceiver == null)
            trapReceiver = getTrapReceiver(settings);
    }

    /**
     * Clears every current alias, which also unregisters it from traps and status, then adds each
     * new one through addIpAlias with its usual checks.
     */
    public void setIpAliases(Set<String> newIpAliases) {
        // iterate over a copy, removeIpAlias modifies ipAliases
        Iterator<String> iter = new HashSet<String>(ipAliases).iterator();
        while (iter.hasNext()) {
            String element = iter.next();
            removeIpAlias(element);
        }
        iter = newIpAliases.iterator();
        while (iter.hasNext()) {
            String element = iter.next();
            addIpAlias(element);
        }
    }

    public Set<String> getIpAliases() {
        return ipAliases;
    }

    /**
     * The primary IP and aliases already held are ignored, so each IP is registered with the
     * receiver and the status handler at most once through this path.
     */
    public void addIpAlias(String ip) {
        if (getIp() != null && getIp().equals(ip)) {
            return;
        }
        if (ipAliases.contains(ip)) {
            return;
        }
        if (cat.isDebugEnabled())
            cat.debug("IP alias added for " + getIp() + " - " + ip);
        ipAliases.add(ip);
        // When traps are off, the alias is only stored; setTrapsEnabled(true) later registers
        // every stored alias.
        if (getTrapsEnabled()) {
            String eqId = getMappingType();
            trapReceiver.addTrapListener(ip, eqId, trapListener);
        }
        if (neStatus != null)
            neStatus.addIp(ip);
    }

    public void removeIpAlias(String ip) {
        ipAliases.remove(ip);
        if (getTrapsEnabled()) {
            trapReceiver.removeTrapListener(ip, trapListener);
        }
        if (neStatus != null)
            neStatus.removeIp(ip);
    }

    public Object getAttribute(String oid, Object context)
        throws SystemException {
        return getAttribute(oid, false, context);
    }

    /**
     * Wraps the OID in a one-element list and returns the first value of the resulting map, or
     * null if the map is empty.
     */
    public Object getAttribute(String oid, boolean suppressError,
                               Object context) throws SystemException {
        if (oid == null) {
            throw new NullPointerException("Parameter oid cannot be null!");
        }
        List<String> oids = new ArrayList<String>();
        oids.add(oid);
        Map<String, ? extends Object> map = getAttributes(oids, suppressError, context);
        Object result = null;
        Iterator<? extends Object> iter = map.values().iterator();
        if (iter.hasNext()) {
            result = iter.next();
        }
        return result;
    }

    public Map<String, ? extends Object> getAttributes(List<String> oids, Object context)
        throws SystemException {
        return getAttributes(oids, false, context);
    }

    public Object setAttribute(String oid, Object value, Object context)
        throws AttributeOperationException {
        return setAttribute(oid, value, context, false);
    }

    /**
     * Same one-element wrapping as getAttribute; a null or empty result map gives null.
     */
    public Object setAttribute(String oid, Object value, Object context,
                               boolean supressError)
        throws AttributeOperationException {
        if (oid == null) {
            throw new NullPointerException("Parameter oid cannot be null!");
        }
        Object result = null;
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(oid, value);
        Map<String, ? extends Object> map = setAttributes(values, context, supressError);
        if (map != null) {
            Iterator<? extends Object> iter = map.values().iterator();
            if (iter.hasNext()) {
                result = iter.next();
            }
        }
        return result;
    }

    /**
     * Starts with the status handler's available IP and falls back to the configured IP. When an
     * access helper is set, its recommendation replaces whatever was found.
     */
    public String getCurrentIp() {
        String ip = null;
        if (neStatus != null) {
            ip = neStatus.availableIp();
        }
        if (ip == null) {
            ip = getConfig().getIp();
        }
        if(ipAccessHelper!=null){
            ip = ipAccessHelper.getRecommendedInterface();
        }

        return ip;
    }

    /**
     * When a config entry is present, the MIB list for this adapter type is copied into the
     * incoming properties before they are merged into the settings.
     */
    public void setConfig(SnmpProperties snmpConfig) {
        SnmpConfigEntry configEntry = snmpConfig.getSnmpConfigEntry();
        if (configEntry != null) {
            String adapterType = getType();
            Collection mibs = configEntry.getMibs(adapterType);
            if (mibs != null) {
                snmpConfig.setMibList(mibs);
            }
            settings.setSnmpConfigEntry(configEntry);
        }
        settings.putAll(snmpConfig);

        if (neStatus == null) {
            neStatus = new NeStatusHandler(this);
        }
        String ip = snmpConfig.getIp();
        if (ip != null) {
            neStatus.addIp(ip);
        }

    }

    /**
     * Returns a clone, so callers cannot change the live settings through it; a failed clone is
     * rethrown unchecked.
     */
    public SnmpProperties getConfig() {
        try {
            return (SnmpProperties) settings.clone();
        } catch (Throwable t) {
            throw AbstractSnmpAdapter.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Fills in community, retries and timeout from the current settings and fixes the interval at
     * PING_INTERVAL.
     */
    protected NEPinger createNEPinger(String ip) {
        if (ip == null) {
            throw new IllegalArgumentException("createNEPinger ip cannot be null");
        }
        String community = settings.getCommunity();
        int retries = settings.getPingRetries();
        long timeout = settings.getPingTimeout();
        NEPinger pinger = createNEPinger(ip, community, retries, timeout);
        pinger.setInterval(PING_INTERVAL);
        return pinger;
    }

    protected abstract NEPinger createNEPinger(String ip, String community,
                                               int retries, long timeout);

    public void setPingEnabled(boolean setEnabled) {
        if (neStatus != null) {
            neStatus.setPingEnabled(setEnabled);
        }

    }

    public boolean isPinging() {
        if (neStatus != null) {
            return neStatus.isPinging();
        }
        return false;
    }

    /**
     * Does nothing until the shared receiver exists. Enabling registers the listener for the
     * primary IP and each alias under the mapping type and starts pinging. Disabling removes the
     * listener and stops pinging. A request that matches the current state has no effect.
     */
    public void setTrapsEnabled(boolean enabled) {
        if (trapReceiver != null) {
            String ip = getIp();
            if (enabled == true && !hasAddedTrapListener) {
                String eqId = getMappingType();
                trapReceiver.addTrapListener(ip, eqId, trapListener);
                Collection<String> aliases = getIpAliases();
                Iterator<String> iter = aliases.iterator();
                while (iter.hasNext()) {
                    String alias = iter.next();
                    trapReceiver.addTrapListener(alias, eqId, trapListener);
                }
                hasAddedTrapListener = true;
                setPingEnabled(true);
            } else if (enabled == false && hasAddedTrapListener){
                trapReceiver.removeTrapListener(null, trapListener);
                hasAddedTrapListener = false;
                setPingEnabled(false);
            }
        }
    }

    public void verifyTrapReceiver() throws Exception {

    }

    /**
     * The first listener added turns trap delivery on; isEmpty is read before the add so only that
     * transition triggers it.
     */
    public synchronized void addTrapListener(TrapListener l) {
        boolean isEmpty = trapListeners.isEmpty();
        synchronized (trapListeners) {
            trapListeners.add(l);
        }
        if (isEmpty) {
            setTrapsEnabled(true);
        }
    }

    public boolean getTrapsEnabled() {
        return hasAddedTrapListener;
    }

    /**
     * Removing the last listener turns trap delivery off again.
     */
    public synchronized void removeTrapListener(TrapListener l) {
        synchronized (trapListeners) {
            trapListeners.remove(l);
        }

        if (trapListeners.isEmpty()) {
            setTrapsEnabled(false);
        }

    }

    /**
     * Only alias ips are removed from the status handler; ipAliases itself is left unchanged.
     * Trap delivery is turned off, so the shared receiver lets go of this adapter.
     */
    public void shutdown() {
        pingReportListeners.clear();
        setTrapsEnabled(false);
        Set<String> set = new HashSet<String>(ipAliases);
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String ip = iterator.next();
            neStatus.removeIp(ip);
        }

    }

    /**
     * Affects every adapter, because both the receiver and the status handler cleanup are shared.
     */
    public static void globalShutdown() {
        trapReceiver.shutdown();
        NeStatusHandler.dispose();
    }

    /**
     * Outside ping listeners are told first, then the status handler.
     */
    public void handlePingReport(PingReport report) {
        Iterator<PingReportListener> iter = pingReportListeners.iterator();
        while (iter.hasNext()) {
            PingReportListener element = iter.next();
            element.handlePingReport(report);
        }
        if (neStatus != null) {
            neStatus.handlePingReport(report);
        }
    }

    /**
     * Both windows are cleared whether statistics are being turned on or off, so old samples never
     * mix with new ones.
     */
    public void setStatisticsEnable(boolean enabled) {
        last20ops.clear();
        last5mins.clear();
        enableStatistics = enabled;
    }

    public boolean isStatisticsEnabled() {
        return enableStatistics;
    }

    /**
     * Refreshes the cached flag from the status handler; skipOperation reads the cached field
     * directly, so it sees the value from the last call here or the last connection event.
     */
    public boolean isConnected() {
        if (neStatus != null) {
            isConnected = neStatus.isConnected();
        }
        return isConnected;

    }

    /**
     * Example output when enabled: "5min: 12.5 ms.(30 ops), 20ops: 11.0ms. (20 ops)".
     */
    public String getStatistics() {
        StringBuilder sb = new StringBuilder();
        if (isStatisticsEnabled()) {
            sb.append("5min: " + last5mins.getMean() + " ms.");
            sb.append("(" + last5mins.size() + " ops), ");
            sb.append("20ops: " + last20ops.getMean() + "ms. ");
            sb.append("(" + last20ops.size() + " ops)");
        } else {
            sb.append("(Not enabled)");
        }
        return sb.toString();
    }

    protected void registerOperationTime(long millis) {
        if (enableStatistics) {
            last20ops.add(millis);
            last5mins.add(millis);
        }
    }

    /**
     * An operation is skipped while the element is known to be down and a pinger is watching it.
     * Otherwise it is skipped within the hold-off after a failure: a failure at t=1000 and a call
     * at t=15000 gives 14000 < 20000, so the call is skipped.
     */
    protected boolean skipOperation() {
        if (!isConnected && isPinging()) {
            return true;
        } else {
            // HoldOffTime is read once per adapter and must be a String holding a long. If parsing
            // throws, holdofftimeset stays false and the read is retried on the next call.
            if (!holdofftimeset) {
                ConfigManager cmgr = ConfigManager.Default.lookup();
                Object holdofftime = cmgr.getContainer("snmpsig",
                                                       getMappingType(),
                                                       true).get("HoldOffTime");
                if (holdofftime != null) {
                    HOLDOFF_TIME = Long.parseLong((String) holdofftime);
                }
                holdofftimeset = true;
            }
            long current = System.currentTimeMillis();
            return current - lastUnsuccessfulOp < HOLDOFF_TIME;
        }
    }

    /**
     * Starts the hold-off window checked by skipOperation.
     */
    protected void registerNoContact() {
        lastUnsuccessfulOp = System.currentTimeMillis();
    }

    public String getCommunity() {
        return settings == null ? null : settings.getCommunity();
    }

    public String getIp() {
        return settings == null ? null : settings.getIp();
    }

    public String getMappingType() {
        return settings == null ? null : settings.getEqId();
    }

    public int getRetries() {
        return settings == null ? 0 : settings.getRetries();
    }

    public int getTimeout() {
        return settings == null ? 0 : settings.getTimeout();
    }

    /**
     * Reads the identification function from a copy of the settings; returns null when there is no
     * config entry or no function.
     */
    public String getSerialNumber() {
        String ser = null;
        SnmpProperties props = getConfig();
        SnmpConfigEntry entry = props.getSnmpConfigEntry();
        if (entry != null) {
            IdentificationFunction funct = entry.getIdFunction();
            if (funct != null) {
                ser = funct.getIdentificationString(this);
            }
        }
        return ser;
    }

    public SnmpTable getIndexTable(String entryOid, SnmpTable prevIdx,
                                   Object context) {
        return getIndexTable(entryOid, prevIdx, null, context);
    }

    /**
     * Overload that uses an empty start index; the two below default the start to 0.
     */
    public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs,
                                                  int start,
                                                  Object context) {
        return getSnmpTableIterator(tableOID, columnOIDs, "", start, context);
    }

    public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs,
                                                  String startIndex,
                                                  Object context) {
        return getSnmpTableIterator(tableOID, columnOIDs, startIndex, 0,
                                    context);
    }

    public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs,
                                    Object context) {
        return getSnmpTableIterator(tableOID, columnOIDs, "", 0, context);
    }

    public String getTableOidForColumn(String oid) {
        return null;
    }

    /**
     * Delegates without the fromOid argument.
     */
    public SnmpTable getTable(String tableOid, String[] columnOids,
                              String fromOid,
                              int rows,
                              Object context) {
        return getTable(tableOid, columnOids, rows, context);
    }

    protected abstract SnmpTrapReceiver getTrapReceiver(ComProperties settings);

    /**
     * Copies the listeners under the lock, so listeners may add or remove listeners while an event
     * is being delivered.
     */
    protected List<TrapListener> getListeners() {
        List<TrapListener> l = new ArrayList<TrapListener>();
        synchronized (trapListeners) {
            Iterator<TrapListener> listeners = trapListeners.iterator();
            while (listeners.hasNext()) {
                TrapListener listener = listeners.next();
                l.add(listener);
            }
        }
        return l;
    }

    /**
     * A trap with a null or empty community is accepted. Otherwise its community must equal this
     * adapter's community exactly. Each listener's failure is logged so the remaining listeners
     * still get the trap.
     */
    protected void fireTrapReceived(TrapEvent e) {
        boolean accept = true;
        String trap_community = e.getTrapCommunity();
        if (trap_community != null && trap_community.length() > 0) {
            accept = trap_community.equals(getCommunity());
        }

        if (accept) {
            List<TrapListener> l = getListeners();
            Iterator<TrapListener> listeners = l.iterator();
            while (listeners.hasNext()) {
                TrapListener listener = listeners.next();
                try {
                    listener.trapReceived(e);
                } catch (Throwable t) {
                    cat.error("Caught throwable when "
                              + "delivering trap",
                              t);
                }
            }
        }
    }

    /**
     * Unlike the single-trap path, only a null community skips the check here; an empty string is
     * compared like any other. Listeners are called even when filtering leaves the list empty.
     */
    protected void fireTrapsReceived(List<TrapEvent> traps) {
        List<TrapEvent> filtered = new ArrayList<TrapEvent>();
        Iterator<TrapEvent> iter = traps.iterator();
        while (iter.hasNext()) {
            TrapEvent te = iter.next();
            boolean accept = true;
            String trap_community = te.getTrapCommunity();
            if (trap_community != null) {
                accept = trap_community.equals(getCommunity());
            }

            if (accept) {
                filtered.add(te);
            }
        }

        List<TrapListener> l = getListeners();
        Iterator<TrapListener> listeners = l.iterator();
        while (listeners.hasNext()) {
            TrapListener listener = listeners.next();
            try {
                listener.trapsReceived(filtered);
            } catch (Throwable t) {
                cat.error("Caught throwable when "
                          + "delivering traps",
                          t);
            }
        }

    }

    /**
     * Failures are logged per listener, so one failing listener does not stop delivery to the
     * others.
     */
    protected void fireConnectionMgtChange(ConnectionMgtEvent evt) {
        if (cat.isDebugEnabled()) {
            cat.debug("Sending conmgt change " + evt);
        }
        List<TrapListener> l = getListeners();
        Iterator<TrapListener> listeners = l.iterator();
        while (listeners.hasNext()) {
            TrapListener listener = listeners.next();
            try {
                listener.connectionMgtChange(evt);
            } catch (Throwable t) {
                cat.error("Caught throwable when "
                          + "delivering event " + evt,
                          t);
            }
        }
    }

    public SnmpValueConverter getConverter() {
        return converter;
    }

    public void setConverter(SnmpValueConverter converter) {
        this.converter = converter;
    }

    /**
     * Requires setConverter to have been called; the mapping type picks the conversion rules.
     */
    protected Object convertToJava(Object varBinding) {
        String mappingType = getMappingType();
        return getConverter().convertToJava(mappingType, varBinding);
    }
    
    public abstract SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs,
                                            String startIndex, int start,
                                            Object context) ;

    public void addPingReportListener(PingReportListener pingReportListener) {
        pingReportListeners.add(pingReportListener);
    }
    public void setAccessHelper(IPAccessHelper accessHelper) {
        ipAccessHelper= accessHelper;
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
