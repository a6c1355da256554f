package no.dravivio.il.snmp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Pings one address of a device by asking its sysUpTime.0 with the pinger's retries and timeout,
 * and reports an SnmpPingReport (connected, sysUpTime, internal time) to its PingHandler.
 */
public class NEPingerImpl extends NEPinger implements ResponseListener {
    private static Logger cat = Logger.getLogger("il.snmp.NEPingerImpl");

    /** sysUpTime.0 */
    public static final OID SYS_UP_TIME = new OID("1.3.6.1.2.1.1.3.0");

    /** Request ids of the probes, unique in the process. */
    private static final AtomicLong requestIds = new AtomicLong();

    private String ip;

    public NEPingerImpl(AbstractSnmpAdapter adapter, String ip, String community, int retries,
                        long timeout) {
        super(adapter, ip, community, retries, timeout);
        this.ip = ip;
    }

    public void setConfig(String ip, String community, int retries, long timeout) {
        super.setConfig(ip, community, retries, timeout);
        this.ip = ip;
    }

    private PDU createPdu() {
        PDU pdu = new PDU();
        pdu.setType(PDU.GET);
        pdu.add(new VariableBinding(SYS_UP_TIME));
        return pdu;
    }

    /** Returns sysUpTime (hundredths of a second) from a response, or -1 if it has none. */
    private static long sysUpTime(PDU response) {
        if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0) {
            return -1;
        }
        Variable v = response.get(0).getVariable();
        return (v instanceof TimeTicks) ? ((TimeTicks) v).getValue() : -1;
    }

    /** Sends one probe; the answer or its absence is reported through the ping handler. */
    public void run() {
        PDU pdu = createPdu();
        SnmpPingReport report = (SnmpPingReport) createNewReport(Long.valueOf(requestIds.incrementAndGet()));
        report.incRequestCount();
        registerOutstanding(report);
        try {
            Snmp snmp = SnmpAdapterImpl.getSession();
            snmp.send(pdu, target(), report, this);
        } catch (IOException | RuntimeException e) {
            cat.warn("Ping of " + ip + " could not be sent", e);
            report.setConnected(false);
            report.setInternalTime(System.currentTimeMillis());
            report(report);
        }
    }

    /** Fills in and reports the ping report of a probe's answer (or timeout). */
    public <A extends Address> void onResponse(ResponseEvent<A> event) {
        ((Snmp) event.getSource()).cancel(event.getRequest(), this);
        SnmpPingReport report = (SnmpPingReport) event.getUserObject();
        long now = System.currentTimeMillis();
        long upTime = sysUpTime(event.getResponse());
        report.setConnected(upTime >= 0);
        report.setInternalTime(now);
        report.setResponseTime(event.getDurationNanos() / 1000000L);
        if (upTime >= 0) {
            report.setSysUpTime(upTime);
            updateLastConnectionTime(now);
        }
        report(report);
    }

    /** Hands the report to the ping handler, or drops it when there is none. */
    private void report(SnmpPingReport report) {
        if (getPingHandler() != null) {
            fireReport(report);
        } else {
            clearOutstanding(report.getReqId());
        }
    }

    /** Asks sysUpTime.0 once and tells whether the device answered. */
    public boolean isConnected() {
        try {
            ResponseEvent<UdpAddress> event = SnmpAdapterImpl.getSession().send(createPdu(), target());
            boolean connected = event != null && sysUpTime(event.getResponse()) >= 0;
            if (connected) {
                updateLastConnectionTime(System.currentTimeMillis());
            }
            return connected;
        } catch (IOException | RuntimeException e) {
            cat.debug("Ping of " + ip + " failed", e);
            return false;
        }
    }

    private org.snmp4j.CommunityTarget<UdpAddress> target() {
        return ((SnmpAdapterImpl) adapter).createTarget(ip, getCommunity(), getRetries(), getTimeout());
    }
}
