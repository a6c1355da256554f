/*
 * Keeps the probe settings for one network element address and the list of ping requests still
 * awaiting an answer, leaving the probing and the connection check to subclasses. A subclass
 * creates a report with createNewReport, files it under its request id with registerOutstanding,
 * may move it with updateOutstanding, and hands it on with fireReport. isPingRequired uses
 * interval and lastConnectionTime to skip probes while the link was seen recently.
 */
package no.dravivio.il.snmp;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.netw.PingDevice;
import no.dravivio.common.netw.PingHandler;
import no.dravivio.common.netw.PingReport;
import no.dravivio.im.common.ComProperties;

public abstract class NEPinger extends PingDevice {
    private long interval;
    private String ip;
    private String community;
    private long timeout;
    private int retries;
    private PingHandler pingHandler;

    protected AbstractSnmpAdapter adapter;

    /**
     * Maps request id to the PingReport still waiting for an answer; entries leave through
     * fireReport, clearOutstanding or updateOutstanding.
     */
    public Map outstanding = new HashMap();

    /**
     * Stays -1 until updateLastConnectionTime is called, so the first isPingRequired check sees an
     * elapsed time larger than any usual interval.
     */
    protected long lastConnectionTime = -1L;

    public NEPinger(AbstractSnmpAdapter adapter, String ip, String community,
        int retries, long timeout) {
        this.adapter = adapter;
        setConfig(ip, community, retries, timeout);
    }

    @Override
    public abstract void run();

    public void setConfig(String ip, String community, int retries,
        long timeout) {
        this.ip = ip;
        this.community = community;
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * Check if a ping probe is required to determin the connection status
     * towards a specific NE device.
     *
     */
    public boolean isPingRequired() {
        // Example: interval 60000 with the last connection 10000 ms ago gives 10000 < 60000, so no
        // probe; from 60000 ms on a probe is required. With interval left at 0, any non-negative
        // elapsed time requires a probe.
        long now = System.currentTimeMillis();
        long time = now - lastConnectionTime;

        if (time < interval) {
            return false; // No ping required
        }

        return true; // ping required
    }

    public void updateLastConnectionTime(long lastConnectionTime) {
        this.lastConnectionTime = lastConnectionTime;
    }

    /**
     * Check towards the snmpService if the network connection path with a
     * specific NE device is alive.
     *
     */
    public abstract boolean isConnected();

    protected ComProperties getConfig() {
        return adapter.getConfig();
    }

    protected PingReport createNewReport(Object reqId) {
        return new SnmpPingReport(reqId, this, ip);
    }

    protected void registerOutstanding(PingReport report) {
        Object reqId = report.getReqId();
        outstanding.put(reqId, report);
    }

    protected boolean hasOutstanding() {
        return !outstanding.isEmpty();
    }

    protected PingReport getOutstanding(Object reqId) {
        return (PingReport) outstanding.get(reqId);
    }

    /**
     * Re-keys the report and updates its own id, so fireReport later clears the entry under the
     * new id; a report must already be filed under oldReqId.
     */
    protected void updateOutstanding(Object oldReqId, Object newReqId) {
        PingReport report = (PingReport) outstanding.remove(oldReqId);
        report.setReqId(newReqId);
        outstanding.put(newReqId, report);
    }

    protected void clearOutstanding() {
        outstanding.clear();
    }

    protected void clearOutstanding(Object reqId) {
        outstanding.remove(reqId);
    }

    protected void fireReport(PingReport report) {
        Object reqId = report.getReqId();
        // The entry is cleared before the handler sees the report; setPingHandler must have been
        // called first.
        clearOutstanding(reqId);
        pingHandler.addReport(report);
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long l) {
        interval = l;
    }

    public PingHandler getPingHandler() {
        return pingHandler;
    }

    public void setPingHandler(PingHandler handler) {
        pingHandler = handler;
    }

    public void handlePingReport(PingReport report) {
        adapter.handlePingReport(report);
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int i) {
        retries = i;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long l) {
        timeout = l;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }
}
