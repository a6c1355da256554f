/*
 * Tests trap delivery, pinging and connection events of SnmpAdapterImpl against a DeviceFixture.
 * Each test gets a fresh adapter with a 200 ms ping interval. The shared trap receiver is dropped
 * before and after each test, so every adapter opens its own receiver on that fixture's trap port.
 * One listener puts traps and connection events into a single blocking queue, so tests read them
 * in arrival order and wait for them with timeouts.
 */
package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/** Traps, pinging and connection events of the SNMP4J adapter against the device stand-in. */
public class SnmpTrapPingTest {

    private DeviceFixture fx;
    private SnmpAdapterImpl adapter;
    /**
     * Blocking, so poll with a timeout can wait for events that the adapter delivers on its own
     * threads.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    /** Puts every trap and connection event the adapter delivers into events. */
    private final TrapListener listener = new TrapListener() {
        public void trapReceived(TrapEvent e) {
            events.add(e);
        }

        public void trapsReceived(List<TrapEvent> traps) {
            events.addAll(traps);
        }

        public void connectionMgtChange(ConnectionMgtEvent evt) {
            events.add(evt);
        }
    };

    @Before
    public void setUp() throws Exception {
        fx = new DeviceFixture();
        // The trap receiver is shared and made by the first adapter: make it on this trap port
        DeviceFixture.dropTrapReceiver();
        SnmpProperties props = fx.props();
        props.put("PingInterval", "200");
        adapter = (SnmpAdapterImpl) DeviceFixture.factory().getAdapter(props);
        adapter.verifyTrapReceiver();
    }

    @After
    public void tearDown() {
        // The listener is removed before shutdown, and the device is stopped after it.
        adapter.removeTrapListener(listener);
        adapter.shutdown();
        fx.stop();
        DeviceFixture.dropTrapReceiver(); // the next adapter makes one on its own trap port
    }

    private void sendTrap(String community, int specific) throws Exception {
        fx.sendTrap("127.0.0.1", community, "1.3.6.1.4.1.8072.3.2.10", PDUv1.ENTERPRISE_SPECIFIC,
                    specific,
                    new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.1.2"), new Integer32(2)),
                    new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.2.2"), new OctetString("eth0")));
    }

    @Test
    public void deliversTrapWithVariablesAndDropsWrongCommunity() throws Exception {
        adapter.addTrapListener(listener);
        // The wrong-community trap is sent first. If it were accepted, it would be polled first
        // and fail the check for specific type 2.
        sendTrap("private", 1);
        sendTrap(DeviceFixture.COMMUNITY, 2);
        TrapEvent e = (TrapEvent) events.poll(5, TimeUnit.SECONDS);
        assertNotNull("trap not delivered", e);
        Trap trap = e.getTrap();
        assertEquals(2, trap.getSpecificTrapType());
        assertEquals(PDUv1.ENTERPRISE_SPECIFIC, trap.getGenericTrapType());
        assertEquals("127.0.0.1", trap.getSourceIp());
        assertEquals("1.3.6.1.4.1.8072.3.2.10", trap.getEnterprise());
        // The value bound under ...2.1.1.2 is expected both from the OID without its ".2" instance
        // and, below, from a full OID.
        assertEquals(Integer.valueOf(2), trap.getVariableValue("1.3.6.1.2.1.2.2.1.1"));
        assertEquals("eth0", trap.getVariableValue("1.3.6.1.2.1.2.2.1.2.2"));
        // No further event within 300 ms, so the "private" trap was dropped and not just delayed.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void shutDownAdapterGetsNoTraps() throws Exception {
        adapter.addTrapListener(listener);
        // The listener is added but the adapter is shut down before any trap arrives, so nothing
        // may be delivered.
        adapter.shutdown();
        sendTrap(DeviceFixture.COMMUNITY, 1);
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pingerReportsConnectedThenLost() throws Exception {
        final BlockingQueue<PingReport> reports = new LinkedBlockingQueue<PingReport>();
        adapter.addPingReportListener(new PingReportListener() {
            public void handlePingReport(PingReport report) {
                reports.add(report);
            }
        });
        adapter.addTrapListener(listener); // also starts pinging
        PingReport first = reports.poll(5, TimeUnit.SECONDS);
        assertNotNull("no ping report", first);
        assertTrue(first.isConnected());
        assertTrue(first.getSysUpTime() >= 0);
        // Stopping the fixture leaves pings unanswered, and the adapter is expected to send
        // CONNECTION_LOST to the trap listener.
        fx.stop();
        ConnectionMgtEvent lost = (ConnectionMgtEvent) events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no connection event", lost);
        assertEquals(ConnectionMgtEvent.CONNECTION_LOST, lost.getType());
        assertEquals("127.0.0.1", lost.getIp());
        assertFalse(adapter.isConnected());
    }

    @Test
    public void repeatedConnectionEventsAreSuppressed() {
        adapter.addTrapListener(listener);
        adapter.setPingEnabled(false); // only the events given here
        int[] types = {ConnectionMgtEvent.CONNECTION_LOST, ConnectionMgtEvent.CONNECTION_LOST,
            ConnectionMgtEvent.CONNECTION_OK, ConnectionMgtEvent.CONNECTION_OK,
            ConnectionMgtEvent.REBOOT, ConnectionMgtEvent.REBOOT};
        for (int i = 0; i < types.length; i++) {
            // Six events go straight into the adapter's trapListener. Only the first of each run
            // of equal types should pass, so three come out.
            adapter.trapListener.connectionMgtChange(new ConnectionMgtEvent("127.0.0.1", types[i]));
        }
        List<Integer> passed = new ArrayList<Integer>();
        // The queue is read at once, so the test expects events to be passed on within each
        // connectionMgtChange call.
        for (Object e : events) {
            passed.add(((ConnectionMgtEvent) e).getType());
        }
        assertEquals(Arrays.asList(ConnectionMgtEvent.CONNECTION_LOST,
            ConnectionMgtEvent.CONNECTION_OK, ConnectionMgtEvent.REBOOT), passed);
    }

    /** A ping report of the device as the pinger makes it. */
    private static PingReport report(boolean connected, long sysUpTime, long internalTime) {
        SnmpPingReport r = new SnmpPingReport(null, null, "127.0.0.1");
        r.setConnected(connected);
        r.setSysUpTime(sysUpTime);
        r.setInternalTime(internalTime);
        return r;
    }

    @Test
    public void statusHandlerTellsLostRegainedAndReboot() throws Exception {
        adapter.addTrapListener(listener);
        adapter.setPingEnabled(false); // only the reports given here
        Thread.sleep(600); // a ping already sent has reported
        NeStatusHandler status = adapter.getNeStatusHandler();
        status.handlePingReport(report(true, 1000, 100000));      // the baseline
        // Drops anything the baseline report caused, so only the changes that follow are counted.
        events.clear();
        status.handlePingReport(report(false, -1, 130000));       // lost
        // 130000 - 100000 is 30000 in internal time. Taken as ms, that is 3000 ticks of 1/100 s,
        // so the expected uptime is 1000 + 3000 = 4000.
        status.handlePingReport(report(true, 4000, 130000));      // regained, uptime as expected
        // Here the expected uptime is 4000 + 3000 = 7000, and 5500 falls within the tolerated
        // drift.
        status.handlePingReport(report(true, 4000 + 1500, 160000)); // 1500 ticks off: no reboot
        status.handlePingReport(report(true, 50, 170000));        // uptime far back: reboot
        List<Integer> passed = new ArrayList<Integer>();
        for (Object e : events) {
            passed.add(((ConnectionMgtEvent) e).getType());
        }
        // The lost report is the first to count, and each change yields exactly one event.
        assertEquals(Arrays.asList(ConnectionMgtEvent.CONNECTION_LOST,
            ConnectionMgtEvent.CONNECTION_OK, ConnectionMgtEvent.REBOOT), passed);
    }
}
