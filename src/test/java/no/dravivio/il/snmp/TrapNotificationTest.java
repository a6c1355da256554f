package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.il.snmp.trapsync.SyncFactory;
import no.dravivio.il.snmp.trapsync.TrapSync;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.stub.host.SnmpHost;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

/**
 * Traps and connection changes of a resource loaded as the host loads it, as they reach the
 * host's NotificationHandler listeners, against the device stand-in.
 */
public class TrapNotificationTest {

    /**
     * Relative to the working directory of the test run.
     */
    private static final String EXAMPLE_DATA = "../stubs/data/example-node-device.txt";
    private static final String ENTERPRISE = "1.3.6.1.4.1.99999";
    /**
     * Variable n of a trap is VARS + n, for example "1.3.6.1.4.1.99999.3.5" for n = 5.
     */
    private static final String VARS = "1.3.6.1.4.1.99999.3.";

    private DeviceFixture fx;
    private SnmpResource resource;
    /**
     * The SyncFactory the host registered, kept so tearDown can put it back after a test replaced
     * it. It stays null otherwise.
     */
    private Object syncFactory;
    /** The notifications that reach the host. */
    private final HostNotifications notifs = new HostNotifications();

    /**
     * Registers the host's services, starts a device and loads it as the host does, as a unit
     * without an alarm status loader (so its TrapSync passes notifications straight on).
     */
    private void load(long sysUpTime) throws Exception {
        SnmpHost.registerServices();
        fx = new DeviceFixture(EXAMPLE_DATA);
        // 0 or less keeps the uptime that the example data gives.
        if (sysUpTime > 0) {
            fx.device.set("1.3.6.1.2.1.1.3.0", new TimeTicks(sysUpTime));
        }
        DeviceFixture.dropTrapReceiver(); // the first adapter makes it on this trap port
        notifs.listen();
        SnmpProperties props = fx.props();
        props.put("PingInterval", "200");
        // The entry is shared configuration, so its loader class is restored in finally even when
        // loading throws, and later tests see it unchanged.
        SnmpConfigEntry entry = (SnmpConfigEntry) ConfigManager.Default.lookup()
            .getContainer("snmpsig", "EXAMPLE_NODE", true);
        String configured = entry.getAlarmStatusLoaderClass();
        entry.setAlarmStatusLoaderClass(null);
        try {
            resource = fx.load(props);
        } finally {
            entry.setAlarmStatusLoaderClass(configured);
        }
        assertNotNull("resource not loaded", resource);
    }

    @After
    public void tearDown() {
        // The factory is put back before anything is shut down, so later loads get the host's own
        // syncer.
        if (syncFactory != null) {
            ServiceLocator.getInstance().register("SyncFactory", syncFactory);
        }
        if (resource != null) {
            resource.shutdown(false);
        }
        notifs.close();
        if (fx != null) {
            fx.stop();
        }
        DeviceFixture.dropTrapReceiver();
    }

    /**
     * Sends an enterprise-specific v1 trap of the example enterprise from source, with the
     * variables exTrap&lt;n&gt; = value of the pairs n, value.
     */
    private void sendTrap(String source, int specific, int... vars) throws Exception {
        // The varargs are pairs of variable number and value. For example 1, 9, 2, 101 gives VARS1
        // = 9 and VARS2 = 101, and an odd trailing number is ignored by the integer division.
        VariableBinding[] vbs = new VariableBinding[vars.length / 2];
        for (int i = 0; i < vbs.length; i++) {
            vbs[i] = new VariableBinding(new OID(VARS + vars[2 * i]), new Integer32(vars[2 * i + 1]));
        }
        fx.sendTrap(source, DeviceFixture.COMMUNITY, ENTERPRISE + ".2.1",
            SnmpConstants.ENTERPRISESPECIFIC, specific, vbs);
    }

    /** The next notification of the type id that reaches the host within 5 s, or null. */
    private Notification next(int typeId) throws InterruptedException {
        return next(typeId, 5000);
    }

    /** The next notification of the type id that reaches the host within ms, or null. */
    private Notification next(int typeId, long ms) throws InterruptedException {
        // The deadline is fixed once, so skipped notifications use up the same budget. Each poll
        // waits only for the time that is left.
        long end = System.currentTimeMillis() + ms;
        Notification n;
        while ((n = notifs.queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS))
               != null) {
            if (n.getTypeId() == typeId) {
                return n;
            }
        }
        return null;
    }

    /** The next connection notification of the kind within 5 s, or null. */
    private NeMgtNotification nextMgt(int kind) throws InterruptedException {
        Notification n;
        // Each call to next gets a fresh 5 s window, so this can wait longer than 5 s in total
        // while other kinds keep arriving.
        while ((n = next(Notification.NT_NE_MGT)) != null) {
            if (((NeMgtNotification) n).getMgtNotifType() == kind) {
                return (NeMgtNotification) n;
            }
        }
        return null;
    }

    @Test
    public void alarmTrapReachesHostMapped() throws Exception {
        load(0);
        // Variables 1 = 9, 2 = 101, 3 = 4, 5 = 2. The test expects 9 as the NE sequence number,
        // alarm 99.1.1 and unit index 2 in the source.
        sendTrap("127.0.0.1", 1, 1, 9, 2, 101, 3, 4, 5, 2);
        AlarmNotification an = (AlarmNotification) next(Notification.NT_ALARM);
        assertNotNull("alarm not delivered", an);
        assertEquals("99.1.1", an.getAlarmId());
        assertEquals(Severity.SEVERITY_MAJOR, an.getSeverity());
        assertEquals("Power supply failure", an.getProbCauseQual());
        assertEquals(new MOID("Unit", "exUnitEntry:2", resource.getRID()), an.getSource());
        assertEquals(9, an.getNeSequenceNumber());
    }

    @Test
    public void eventAndProtectionSwitchMapAsTheirDataSays() throws Exception {
        load(0);
        // With specific type 3, code 201 gives an event. In the next trap, code 301 gives a
        // protection switch, and unit index 3 is taken from variable 5.
        sendTrap("127.0.0.1", 3, 1, 10, 2, 201);
        Notification ev = next(Notification.NT_EVENT);
        assertNotNull("event not delivered", ev);
        assertTrue(ev.toString(), ev.toString().contains("eventId=99.2.1, description=User logged in"));
        sendTrap("127.0.0.1", 3, 1, 11, 2, 301, 5, 3);
        Notification ps = next(Notification.NT_PROTECTION_SWITCH);
        assertNotNull("protection switch not delivered", ps);
        assertTrue(ps.toString(), ps.toString().contains("switchId=99.3.1, switchType=1"));
        assertEquals(new MOID("Unit", "exUnitEntry:3", resource.getRID()), ps.getSource());
        // a sequence number sent as a counter (a Long) is taken as well
        int[][] codes = {{201, Notification.NT_EVENT}, {301, Notification.NT_PROTECTION_SWITCH}};
        for (int[] code : codes) {
            // Variable 1 is sent as a Counter32 here, not an Integer32.
            fx.sendTrap("127.0.0.1", DeviceFixture.COMMUNITY, ENTERPRISE + ".2.1",
                SnmpConstants.ENTERPRISESPECIFIC, 3,
                        new VariableBinding(new OID(VARS + 1), new Counter32(12)),
                        new VariableBinding(new OID(VARS + 2), new Integer32(code[0])));
            Notification n = next(code[1]);
            assertNotNull("not delivered: " + code[0], n);
            assertEquals(12, n.getNeSequenceNumber());
        }
    }

    @Test
    public void stoppedAndRestartedDeviceGivesLostRegainedAndReboot() throws Exception {
        // A TrapSyncImpl (the syncer of a unit with an alarm loader) makes the connection alarm
        SnmpHost.registerServices();
        // Keeps the host's factory for tearDown, and the wrapper below delegates to it.
        syncFactory = ServiceLocator.getInstance().lookup("SyncFactory", true);
        final SyncFactory real = (SyncFactory) syncFactory;
        ServiceLocator.getInstance().register("SyncFactory", new TestSyncFactory(real));
        // A high uptime before the stop makes the near-zero uptime after the restart a large step
        // back, which is read as a reboot.
        load(1000000L);
        Thread.sleep(600); // a few pings while connected
        // Only the device is stopped, so it can start again on the same address.
        fx.device.stop();
        assertNotNull("no connection lost", nextMgt(NeMgtNotification.CONNECTION_LOST));
        // This expects the connection alarm after the lost notification, because nextMgt discards
        // any alarm that comes earlier.
        AlarmNotification lostAlarm = (AlarmNotification) next(Notification.NT_ALARM);
        assertNotNull("no connection alarm", lostAlarm);
        assertEquals("1.5.1", lostAlarm.getAlarmId());
        assertEquals(Severity.SEVERITY_CRITICAL, lostAlarm.getSeverity());
        assertFalse(resource.isConnected());
        fx.device.start(); // sysUpTime starts again near zero
        assertNotNull("no connection regained", nextMgt(NeMgtNotification.CONNECTION_REGAINED));
        assertNotNull("no reboot", nextMgt(NeMgtNotification.NE_RESTARTED));
    }

    @Test
    public void aliasAddressDeliversUntilRemoved() throws Exception {
        load(0);
        sendTrap("127.0.0.2", 1, 2, 102, 5, 3);
        assertNull("trap from an unknown address delivered", next(Notification.NT_ALARM, 1000));
        final BlockingQueue<String> pinged = new LinkedBlockingQueue<String>();
        resource.getAdapter().addPingReportListener(r -> pinged.add(r.getIp()));
        resource.addIpAlias("127.0.0.2");
        assertTrue(resource.getIpAliases().contains("127.0.0.2"));
        String ip;
        // Waits until the alias itself is pinged before a trap is sent from it.
        while ((ip = pinged.poll(5, TimeUnit.SECONDS)) != null && !ip.equals("127.0.0.2")) {
            // the main address
        }
        assertEquals("alias not pinged", "127.0.0.2", ip);
        sendTrap("127.0.0.2", 1, 2, 102, 5, 3);
        AlarmNotification an = (AlarmNotification) next(Notification.NT_ALARM);
        assertNotNull("trap from the alias not delivered", an);
        assertEquals("99.1.2", an.getAlarmId());
        resource.removeIpAlias("127.0.0.2");
        sendTrap("127.0.0.2", 1, 2, 102, 5, 3);
        assertNull("trap from a removed alias delivered", next(Notification.NT_ALARM, 1000));
        pinged.clear(); // a ping sent before the removal has reported by now
        // 700 ms is more than three ping intervals of 200 ms.
        Thread.sleep(700);
        assertFalse("removed alias still pinged", pinged.contains("127.0.0.2"));
        resource.addIpAlias("127.0.0.2");
        // Checks every 100 ms for up to 5 s for a ping of the alias that was added again.
        for (long end = System.currentTimeMillis() + 5000; !pinged.contains("127.0.0.2")
                 && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        assertTrue("alias added again not pinged", pinged.contains("127.0.0.2"));
    }

    @Test
    public void preLoginCheckReportsReceiverThatIsDown() throws Exception {
        // No resource is loaded here. Only adapters and the shared receiver are checked.
        SnmpHost.registerServices();
        fx = new DeviceFixture();
        DeviceFixture.dropTrapReceiver();
        SnmpProperties props = fx.props();
        // the receiver is up: nothing to report
        DeviceFixture.factory().getAdapter(props).shutdown();
        List<Callback> callbacks = new ArrayList<Callback>();
        new TrapReceiverPreLoginCheck().performPreLoginCheck(callbacks);
        assertTrue(callbacks.toString(), callbacks.isEmpty());
        // the receiver's port is taken: it can not listen
        DeviceFixture.dropTrapReceiver();
        // Port 0 makes the system pick a free port, and holding that socket keeps the adapter's
        // receiver from binding to it.
        DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("0.0.0.0"));
        try {
            props = fx.props();
            props.setTrapPort(taken.getLocalPort());
            DeviceFixture.factory().getAdapter(props).shutdown();
            new TrapReceiverPreLoginCheck().performPreLoginCheck(callbacks);
        } finally {
            taken.close();
        }
        // The taken-port check added exactly one callback, and it mentions "SNMP traps".
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0).toString(), callbacks.get(0).toString().contains("SNMP traps"));
        // a receiver that was up and is shut down
        DeviceFixture.dropTrapReceiver();
        DeviceFixture.factory().getAdapter(fx.props()).shutdown();
        // Shuts down the shared receiver through the static field, after it was up.
        AbstractSnmpAdapter.trapReceiver.shutdown();
        new TrapReceiverPreLoginCheck().performPreLoginCheck(callbacks);
        assertEquals(2, callbacks.size());
        assertTrue(callbacks.get(1).toString(), callbacks.get(1).toString().contains("not listening"));
    }

    /** Gives SyncDistributor an alarm status loader, so units get a TrapSyncImpl. */
    private static class TestSyncFactory implements SyncFactory {
        private final SyncFactory real;

        TestSyncFactory(SyncFactory real) {
            this.real = real;
        }

        public TrapSync getSyncer(RID rid, TrapMapper mapper, String ip, SnmpResource res,
                                  NotificationListener nh, AlarmStatusLoader alarmLoader) {
            // Stub loader with no alarm table OID and empty column and trap OID lists. It names
            // equipment class "System" with OID "eqroot".
            AlarmStatusLoader loader = new AlarmStatusLoader() {
                protected String getAlarmTableOID() {
                    return null;
                }

                protected String[] getColumnOrder() {
                    return new String[0];
                }

                protected String[] getTrapOIDs() {
                    return new String[0];
                }

                public String getEqClassname() {
                    return "System";
                }

                protected String getEqOID() {
                    return "eqroot";
                }
            };
            return real.getSyncer(rid, mapper, ip, res, nh, loader);
        }
    }
}
