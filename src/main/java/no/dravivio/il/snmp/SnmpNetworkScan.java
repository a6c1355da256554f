/*
 * Expands an address range into IPv4 strings, then on a daemon thread sends one asynchronous GET
 * per address through the shared session from SnmpAdapterImpl.getSession, with this object as the
 * response listener. A CountDownLatch sized to the address list tracks outstanding requests: each
 * response, each failed send and a cancel count it down. The thread waits on the latch for a
 * bounded time, then calls adapter.scanEnded and listener.scanFinished. Answers carrying a real
 * value are converted by the adapter's converter and passed to deviceFound with the address and
 * handback.
 */
package no.dravivio.il.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * One scan started by SnmpAdapterImpl.scanNetwork: a background thread asks every address for
 * one OID (GET) and reports each address that answers, then reports the end of the scan.
 */
class SnmpNetworkScan implements Runnable, ResponseListener {
    private static Logger cat = Logger.getLogger("il.snmp.SnmpNetworkScan");

    /** Largest number of addresses one scan asks. */
    static final int MAX_ADDRESSES = 65536;

    private final SnmpAdapterImpl adapter;
    private final List<String> addresses;
    private final OID oid;
    private final String community;
    private final int retries;
    private final int timeout;
    private final ScanListener listener;
    private final Object handback;
    private volatile boolean cancelled;
    /**
     * Written by cancel on the caller's thread and read by the scan and response threads, hence
     * volatile; pending stays null until run starts.
     */
    private volatile CountDownLatch pending;

    SnmpNetworkScan(SnmpAdapterImpl adapter, List<String> addresses, OID oid, String community,
                    int retries, int timeout, ScanListener listener, Object handback) {
        this.adapter = adapter;
        this.addresses = addresses;
        this.oid = oid;
        this.community = community;
        this.retries = retries;
        this.timeout = timeout;
        this.listener = listener;
        this.handback = handback;
    }

    /**
     * Returns the addresses of a.b.c.d, a.b.c.d-e.f.g.h (or a.b.c.d-h for the last byte) or
     * a.b.c.d/n (host addresses only, unless n is 31 or 32).
     */
    static List<String> addresses(String network) {
        network = network.trim();
        long first;
        long last;
        int dash = network.indexOf('-');
        int slash = network.indexOf('/');
        if (dash > 0) {
            String from = network.substring(0, dash).trim();
            String to = network.substring(dash + 1).trim();
            if (to.indexOf('.') < 0) {
                to = from.substring(0, from.lastIndexOf('.') + 1) + to;
            }
            first = toLong(from);
            last = toLong(to);
        } else if (slash > 0) {
            int bits = Integer.parseInt(network.substring(slash + 1).trim());
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            first = toLong(network.substring(0, slash).trim()) & mask;
            last = first | (~mask & 0xFFFFFFFFL);
            // Network and broadcast addresses are dropped, so /24 yields .1 to .254 (254
            // addresses); /31 and /32 keep both ends.
            if (bits < 31) {
                first++;
                last--;
            }
        } else {
            first = toLong(network);
            last = first;
        }
        // A span of 65536 or more is rejected, so a /16 (65534 hosts) passes and a /15 does not.
        if (last < first || last - first >= MAX_ADDRESSES) {
            throw new IllegalArgumentException("Bad or too large address range: " + network);
        }
        List<String> result = new ArrayList<String>();
        for (long a = first; a <= last; a++) {
            result.add(((a >> 24) & 255) + "." + ((a >> 16) & 255) + "." + ((a >> 8) & 255) + "."
                       + (a & 255));
        }
        return result;
    }

    private static long toLong(String ip) {
        try {
            // getByName also accepts host names and may look them up; an IPv6 address yields 16
            // bytes and is rejected below.
            byte[] b = InetAddress.getByName(ip).getAddress();
            if (b.length != 4) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            // Masking with 255L undoes the sign extension of Java bytes, e.g. byte -64 becomes
            // 192.
            return ((b[0] & 255L) << 24) | ((b[1] & 255L) << 16) | ((b[2] & 255L) << 8) | (b[3] & 255L);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + ip, e);
        }
    }

    ScanListener getListener() {
        return listener;
    }

    void start() {
        Thread t = new Thread(this, "SnmpScan-" + addresses.get(0));
        // Daemon, so a running scan does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Stops the scan; the listener is told the scan finished. */
    void cancel() {
        cancelled = true;
        CountDownLatch p = pending;
        if (p != null) {
            // Draining the latch lets run's await return at once and go on to report the end.
            while (p.getCount() > 0) {
                p.countDown();
            }
        }
    }

    /** Sends a GET to every address, waits for the answers, then reports the end. */
    public void run() {
        pending = new CountDownLatch(addresses.size());
        try {
            Snmp snmp = SnmpAdapterImpl.getSession();
            for (String ip : addresses) {
                if (cancelled) {
                    break;
                }
                PDU pdu = new PDU();
                pdu.setType(PDU.GET);
                pdu.add(new VariableBinding(oid));
                try {
                    snmp.send(pdu, adapter.createTarget(ip, community, retries, timeout), ip, this);
                } catch (IOException e) {
                    cat.warn("Scan: cannot ask " + ip, e);
                    // A request that was never sent gets no response, so it is counted off here.
                    pending.countDown();
                }
            }
            // With timeout 1000 and retries 1 the wait is 1000*3+1000 = 4000 ms; the long cast
            // keeps the product from overflowing int.
            pending.await((long) timeout * (retries + 2) + 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            cat.error("Scan failed", e);
        } finally {
            // Runs on every exit, including interruption and runtime failure; a listener exception
            // is logged rather than thrown out of the thread.
            adapter.scanEnded(this);
            try {
                listener.scanFinished(handback);
            } catch (RuntimeException e) {
                cat.error("Scan listener failed", e);
            }
        }
    }

    /** Reports an address whose answer holds a value for the OID. */
    public <A extends Address> void onResponse(ResponseEvent<A> event) {
        ((Snmp) event.getSource()).cancel(event.getRequest(), this);
        try {
            PDU response = event.getResponse();
            // A device counts as found only for an error-free answer whose first binding is not an
            // exception value such as noSuchObject; nothing is reported after cancel.
            if (!cancelled && response != null && response.getErrorStatus() == PDU.noError
                && response.size() > 0 && !response.get(0).getVariable().isException()) {
                Object value = adapter.getConverter().convertToJava(adapter.getMappingType(),
                                                                    response.get(0));
                // The user object is the address string passed as the handle to send.
                listener.deviceFound((String) event.getUserObject(), value, handback);
            }
        } catch (RuntimeException e) {
            cat.error("Scan listener failed", e);
        } finally {
            // Counted off in finally, so a failing conversion or listener still releases its latch
            // slot.
            pending.countDown();
        }
    }
}
