/*
 * Holds the outcome of one SNMP ping to a device: whether it answered, its reported uptime, an
 * internal time, the response time and how many requests were sent, along with the request id and
 * target IP. The three time fields start at UNKNOWN (-1) and keep it until their setters are
 * called. Each report takes a sequence number from a counter shared by all instances.
 */
package no.dravivio.il.snmp;

import no.dravivio.common.netw.PingDevice;
import no.dravivio.common.netw.PingReport;

/**
 * Describes the result of an SNMPPing.
 */
public class SnmpPingReport implements PingReport {

    /** Value indicating unknown parameter */
    public static final long UNKNOWN = -1L;
    private boolean isConnected;
    /**
     * Callers must treat -1 as "no value yet", since it stays so until setSysUpTime is called.
     */
    private long sysUpTime = UNKNOWN;
    private long internalTime = UNKNOWN;
    private Object reqId;
    private final PingDevice pingDevice;
    private long responseTime = UNKNOWN;
    private int requestCount;
    /**
     * Shared by all reports; each constructor call takes the current value and then advances it,
     * so the first report gets id 0 and the next gets 1.
     */
    private static int seqId;
    private int id;
    private String ip;

    /**
     * Creates a new SnmpPingReport
     *
     * @param reqId
     * @param pingDevice
     * @param ip
     */
    public SnmpPingReport(Object reqId, PingDevice pingDevice, String ip) {
        this.setReqId(reqId);
        this.pingDevice = pingDevice;
        this.ip = ip;
        this.id = seqId++;
    }

    public long getInternalTime() {
        return internalTime;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Returns the reqId.
     *
     * @return Object
     */
    public Object getReqId() {
        return reqId;
    }

    /**
     * Sets the reqId.
     *
     * @param reqId The reqId to set
     */
    public void setReqId(Object reqId) {
        this.reqId = reqId;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public long getSysUpTime() {
        return sysUpTime;
    }

    public void setInternalTime(long internalTime) {
        this.internalTime = internalTime;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    /**
     * Adds one to the count, which starts at 0; after two calls on a new report, getRequestCount
     * returns 2.
     */
    public void incRequestCount() {
        this.requestCount++;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setSysUpTime(long sysUpTime) {
        this.sysUpTime = sysUpTime;
    }

    public PingDevice getPingDevice() {
        return pingDevice;
    }

    @Override
    public String toString() {
        // Shows only the sequence id, request id and request count, not the IP or times.
        return "PingReport[Id=" + id + ", ReqId=" + reqId + ", ReqCnt=" + requestCount + "]";
    }

    /**
     * @return Returns the ip.
     */
    public String getIp() {
        return ip;
    }

    /**
     * @param ip The ip to set.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

}
