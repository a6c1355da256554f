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

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.il.snmp.trapsync.SyncFactory;
import no.dravivio.il.snmp.trapsync.TrapSync;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.stub.host.SnmpHost;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Traps and connection changes of a resource loaded as the host loads it, as they reach the
 * host's NotificationHandler listeners, against the device stand-in.
 */
public class TrapNotificationTest {

    private static final String EXAMPLE_DATA = "../stubs/data/example-node-device.txt";
    private static final String ENTERPRISE = "1.3.6.1.4.1.99999";
    private static final String VARS = "1.3.6.1.4.1.99999.3.";

    private DeviceFixture fx;
    private SnmpResource resource;
    private NotificationHandler handler;
    private Object syncFactory;
    private final BlockingQueue<Notification> notifs = new LinkedBlockingQueue<Notification>();

    /** Puts every notification that reaches the host into notifs. */
    private final NotificationListener listener = new NotificationListener() {
        public void handleNotification(Notification n, Object handback) {
            notifs.add(n);
        }

        public void handleNotifications(List<Notification> list, Object handback) {
            notifs.addAll(list);
        }
    };

    /**
     * Registers the host's services, starts a device and loads it as the host does, as a unit
     * whose alarm status loader is loaderClass (null: none, so its TrapSync passes notifications
     * straight on).
     */
    private void load(String dataFile, long sysUpTime, String loaderClass) throws Exception {
        SnmpHost.registerServices();
        fx = new DeviceFixture(dataFile);
        if (sysUpTime > 0) {
            fx.device.set("1.3.6.1.2.1.1.3.0", new TimeTicks(sysUpTime));
        }
        dropTrapReceiver(); // the first adapter makes it on this trap port
        handler = (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);
        handler.addNotificationListener(listener, null, null);
        SnmpProperties props = fx.props();
        props.put("PingInterval", "200");
        RID rid = new RID("127.0.0.1:" + fx.port);
        SnmpConfigEntry entry = (SnmpConfigEntry) ConfigManager.Default.lookup()
            .getContainer("snmpsig", "EXAMPLE_NODE", true);
        String configured = entry.getAlarmStatusLoaderClass();
        entry.setAlarmStatusLoaderClass(loaderClass);
        try {
            new SnmpEqLoader(props, rid).load();
        } finally {
            entry.setAlarmStatusLoaderClass(configured);
        }
        MBeanContainer container = (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
        resource = (SnmpResource) container.getMResource(rid);
        assertNotNull("resource not loaded", resource);
    }

    @After
    public void tearDown() {
        if (syncFactory != null) {
            ServiceLocator.getInstance().register("SyncFactory", syncFactory);
        }
        try {
            if (resource != null) {
                resource.shutdown(false);
            }
        } catch (NullPointerException e) {
            // TrapSyncImpl without the Alarms bean of the alarm-sync jobs has no resync to stop
        }
        if (handler != null) {
            handler.removeNotificationListener(listener);
        }
        if (fx != null) {
            fx.stop();
        }
        dropTrapReceiver();
    }

    private static void dropTrapReceiver() {
        if (AbstractSnmpAdapter.trapReceiver != null) {
            AbstractSnmpAdapter.trapReceiver.shutdown();
            AbstractSnmpAdapter.trapReceiver = null;
        }
    }

    /** Sends a v1 trap of the example enterprise from source to the trap receiver. */
    private void sendTrap(String source, String community, int generic, int specific, int... vars)
        throws Exception {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(source + "/0")));
        try {
            PDUv1 pdu = new PDUv1();
            pdu.setType(PDU.V1TRAP);
            pdu.setEnterprise(new OID(ENTERPRISE + ".2.1"));
            pdu.setAgentAddress(new IpAddress(source));
            pdu.setGenericTrap(generic);
            pdu.setSpecificTrap(specific);
            for (int i = 0; i + 1 < vars.length; i += 2) {
                pdu.add(new VariableBinding(new OID(VARS + vars[i]), new Integer32(vars[i + 1])));
            }
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                new UdpAddress("127.0.0.1/" + fx.trapPort), new OctetString(community));
            target.setVersion(SnmpConstants.version1);
            snmp.send(pdu, target);
        } finally {
            snmp.close();
        }
    }

    /** The next notification of the type id that reaches the host within 5 s, or null. */
    private Notification next(int typeId) throws InterruptedException {
        return next(typeId, 5000);
    }

    /** The next notification of the type id that reaches the host within ms, or null. */
    private Notification next(int typeId, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Notification n;
        while ((n = notifs.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (n.getTypeId() == typeId) {
                return n;
            }
        }
        return null;
    }

    /** The next connection notification of the kind within 5 s, or null. */
    private NeMgtNotification nextMgt(int kind) throws InterruptedException {
        Notification n;
        while ((n = next(Notification.NT_NE_MGT)) != null) {
            if (((NeMgtNotification) n).getMgtNotifType() == kind) {
                return (NeMgtNotification) n;
            }
        }
        return null;
    }

    @Test
    public void alarmTrapReachesHostAndWrongCommunityDoesNot() throws Exception {
        load(EXAMPLE_DATA, 0, null);
        sendTrap("127.0.0.1", "private", 6, 1, 1, 8, 2, 101, 5, 2);
        assertNull("wrong community delivered", next(Notification.NT_ALARM, 1000));
        sendTrap("127.0.0.1", DeviceFixture.COMMUNITY, 6, 1, 1, 9, 2, 101, 3, 4, 5, 2);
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
        load(EXAMPLE_DATA, 0, null);
        sendTrap("127.0.0.1", DeviceFixture.COMMUNITY, 6, 3, 1, 10, 2, 201);
        Notification ev = next(Notification.NT_EVENT);
        assertNotNull("event not delivered", ev);
        assertTrue(ev.toString(), ev.toString().contains("eventId=99.2.1, description=User logged in"));
        sendTrap("127.0.0.1", DeviceFixture.COMMUNITY, 6, 3, 1, 11, 2, 301, 5, 3);
        Notification ps = next(Notification.NT_PROTECTION_SWITCH);
        assertNotNull("protection switch not delivered", ps);
        assertTrue(ps.toString(), ps.toString().contains("switchId=99.3.1, switchType=1"));
        assertEquals(new MOID("Unit", "exUnitEntry:3", resource.getRID()), ps.getSource());
    }

    @Test
    public void resyncTrapReplaysTheCurrentAlarms() throws Exception {
        load(EXAMPLE_DATA, 0, ReplayAlarmLoader.class.getName());
        sendTrap("127.0.0.1", DeviceFixture.COMMUNITY, 6, -9998);
        AlarmNotification an = (AlarmNotification) next(Notification.NT_ALARM);
        assertNotNull("current alarm not replayed", an);
        assertEquals(ReplayAlarmLoader.ALARM_ID, an.getAlarmId());
        Notification insynch = next(Notification.NT_STATE_CHANGE);
        assertNotNull("no in-synch notification", insynch);
        assertTrue(insynch.toString(), insynch.toString().contains("InSynch"));
    }

    /** An alarm status loader whose current alarms are one major alarm on the root. */
    public static class ReplayAlarmLoader extends AlarmStatusLoader {
        static final String ALARM_ID = "99.9.9";

        public AxxIterator getCurrentAlarms() {
            final List<Object> alarms = new ArrayList<Object>();
            AlarmNotification an = AlarmNotificationFactory.createNotification(
                new MOID("System", "system", getRID()), 1L);
            an.setAlarmId(ALARM_ID);
            an.setMeMoid(new MOID("System", "system", getRID()));
            alarms.add(an);
            return new AbstractAxxIterator() {
                public Object[] next_n(int n) {
                    Object[] next = alarms.toArray();
                    alarms.clear();
                    return next;
                }

                public boolean hasNext() {
                    return !alarms.isEmpty();
                }

                public int size() {
                    return alarms.size();
                }
            };
        }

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
            return "system";
        }
    }

    @Test
    public void stoppedAndRestartedDeviceGivesLostRegainedAndReboot() throws Exception {
        // A TrapSyncImpl (the syncer of a unit with an alarm loader) makes the connection alarm
        SnmpHost.registerServices();
        syncFactory = ServiceLocator.getInstance().lookup("SyncFactory", true);
        final SyncFactory real = (SyncFactory) syncFactory;
        ServiceLocator.getInstance().register("SyncFactory", new TestSyncFactory(real));
        load(EXAMPLE_DATA, 1000000L, null);
        Thread.sleep(600); // a few pings while connected
        fx.device.stop();
        assertNotNull("no connection lost", nextMgt(NeMgtNotification.CONNECTION_LOST));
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
        load(EXAMPLE_DATA, 0, null);
        sendTrap("127.0.0.2", DeviceFixture.COMMUNITY, 6, 1, 2, 102, 5, 3);
        assertNull("trap from an unknown address delivered", next(Notification.NT_ALARM, 1000));
        final BlockingQueue<String> pinged = new LinkedBlockingQueue<String>();
        resource.getAdapter().addPingReportListener(r -> pinged.add(r.getIp()));
        resource.addIpAlias("127.0.0.2");
        assertTrue(resource.getIpAliases().contains("127.0.0.2"));
        String ip;
        while ((ip = pinged.poll(5, TimeUnit.SECONDS)) != null && !ip.equals("127.0.0.2")) {
            // the main address
        }
        assertEquals("alias not pinged", "127.0.0.2", ip);
        sendTrap("127.0.0.2", DeviceFixture.COMMUNITY, 6, 1, 2, 102, 5, 3);
        AlarmNotification an = (AlarmNotification) next(Notification.NT_ALARM);
        assertNotNull("trap from the alias not delivered", an);
        assertEquals("99.1.2", an.getAlarmId());
        resource.removeIpAlias("127.0.0.2");
        sendTrap("127.0.0.2", DeviceFixture.COMMUNITY, 6, 1, 2, 102, 5, 3);
        assertNull("trap from a removed alias delivered", next(Notification.NT_ALARM, 1000));
        pinged.clear(); // a ping sent before the removal has reported by now
        Thread.sleep(700);
        assertFalse("removed alias still pinged", pinged.contains("127.0.0.2"));
    }

    @Test
    public void preLoginCheckReportsReceiverThatIsDown() throws Exception {
        SnmpHost.registerServices();
        fx = new DeviceFixture();
        dropTrapReceiver();
        SnmpProperties props = fx.props();
        // the receiver is up: nothing to report
        DeviceFixture.factory().getAdapter(props).shutdown();
        List<Callback> callbacks = new ArrayList<Callback>();
        new TrapReceiverPreLoginCheck().performPreLoginCheck(callbacks);
        assertTrue(callbacks.toString(), callbacks.isEmpty());
        // the receiver's port is taken: it can not listen
        dropTrapReceiver();
        DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("0.0.0.0"));
        try {
            props = fx.props();
            props.setTrapPort(taken.getLocalPort());
            DeviceFixture.factory().getAdapter(props).shutdown();
            new TrapReceiverPreLoginCheck().performPreLoginCheck(callbacks);
        } finally {
            taken.close();
        }
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0).toString(), callbacks.get(0).toString().contains("SNMP traps"));
        // a receiver that was up and is shut down
        dropTrapReceiver();
        DeviceFixture.factory().getAdapter(fx.props()).shutdown();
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
                    return "system";
                }
            };
            return real.getSyncer(rid, mapper, ip, res, nh, loader);
        }
    }
}
