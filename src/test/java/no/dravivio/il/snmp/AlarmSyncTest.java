/*
 * Drives each scenario through a DeviceFixture built from the example data file, a simulated node
 * whose values the tests set directly, with the host's services registered first. load() connects
 * the resource and consumes the two alarms of its start-up resync, so later reads see only what a
 * test causes. trap() and avcTrap() act as the node: they write trap log or change rows and send
 * the v1 trap. next() and alarms() take from the one notification queue that all tests share, and
 * tearDown() shuts the resource, listener and fixture down after every test.
 */
package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.trapsync.SyncDistributor;
import no.dravivio.il.snmp.trapsync.SyncFactory;
import no.dravivio.il.snmp.trapsync.TrapCacheImpl;
import no.dravivio.il.snmp.trapsync.TrapSync;
import no.dravivio.il.snmp.trapsync.TrapSyncImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.stub.equipment.ExampleNodeAlarmStatusLoader;
import no.dravivio.stub.equipment.ExampleNodeTrapRefetch;
import no.dravivio.stub.host.SnmpHost;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Alarm synchronization of an EXAMPLE_NODE resource loaded as the host loads it: sequence gaps
 * refetched from the trap log (on a later trap or the poll of LastTrapNumber), clears paired, hard
 * and soft resyncs from the current alarms, attribute-change traps whose gaps are fetched from the
 * AVC history, the dummy syncer of a unit without an alarm loader, and the host's resync, alarms,
 * history and trapcache jobs.
 */
public class AlarmSyncTest {

    private static final String EXAMPLE_DATA = "../stubs/data/example-node-device.txt";
    private static final String ENTERPRISE = "1.3.6.1.4.1.99999";
    /**
     * Prefix of the trap log columns; trap() appends the column number and the trap number, so
     * column 2 of trap 5 is ENTERPRISE + ".1.4.2.1.2.5".
     */
    private static final String LOG = ENTERPRISE + ".1.4.2.1.";
    /**
     * The scalar the resync polls for the element's last trap number; trap() raises it to each
     * trap's number, whether or not the trap is sent.
     */
    private static final String LAST = ENTERPRISE + ".1.4.1.0";

    /**
     * These three are set only by load(), and fx also by host() and one test, so tearDown checks
     * them for null.
     */
    private DeviceFixture fx;
    private SnmpResource resource;
    private MOID alarms;
    /** The notifications that reach the host. */
    private final HostNotifications notifs = new HostNotifications();

    /** Loads an example node as the host does and waits for the start-up resync's alarms. */
    private void load() throws Exception {
        SnmpHost.registerServices();
        typesLoader();
        fx = new DeviceFixture(EXAMPLE_DATA);
        DeviceFixture.dropTrapReceiver();
        notifs.listen();
        alarms = new MOID("no.dravivio.im.Alarms", "alarms", fx.rid());
        resource = fx.load(fx.props());
        assertNotNull("resource not loaded", resource);
        // The start-up resync sends the node's current alarms, with NE sequence numbers 1 and 2;
        // reading them here keeps them out of each test's own reads.
        assertEquals("[1, 2]", neSeqs(alarms(2)));
        Thread.sleep(500); // the resync ends after its last alarm; another is refused until then
    }

    /** Gives the shared signature entry the type's alarm loader again, should a test have changed it. */
    private static void typesLoader() {
        SnmpConfigEntry entry = (SnmpConfigEntry) ConfigManager.Default.lookup()
            .getContainer("snmpsig", "EXAMPLE_NODE", true);
        entry.setAlarmStatusLoaderClass(ExampleNodeAlarmStatusLoader.class.getName());
    }

    private static ManagementServer server() {
        return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
    }

    @After
    public void tearDown() {
        // false leaves the cached alarms in place, so tearDown sends no remove notifications.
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
     * The node logs trap seq (specific type, code, severity, unit) and, if send, sends it.
     */
    private void trap(int seq, int type, int code, int severity, int unit, boolean send)
        throws Exception {
        // The log row is written before LAST, so a poll that sees the new number can already
        // refetch the row.
        String i = "." + seq;
        fx.device.set(LOG + "1" + i, new Integer32(seq));
        fx.device.set(LOG + "2" + i, new Integer32(code));
        fx.device.set(LOG + "3" + i, new Integer32(severity));
        fx.device.set(LOG + "4" + i, new OctetString("trap " + seq));
        fx.device.set(LOG + "5" + i, new Integer32(unit));
        fx.device.set(LOG + "6" + i, new Integer32(type));
        fx.device.set(LAST, new Integer32(seq));
        // An unsent trap exists only in the trap log and LAST, the case of a trap lost on the way.
        if (!send) {
            return;
        }
        // The trap carries log columns 1 to 5 as variables under ENTERPRISE.3; column 6 goes as
        // the trap's specific type instead.
        VariableBinding[] vbs = {
            new VariableBinding(new OID(ENTERPRISE + ".3.1"), new Integer32(seq)),
            new VariableBinding(new OID(ENTERPRISE + ".3.2"), new Integer32(code)),
            new VariableBinding(new OID(ENTERPRISE + ".3.3"), new Integer32(severity)),
            new VariableBinding(new OID(ENTERPRISE + ".3.4"), new OctetString("trap " + seq)),
            new VariableBinding(new OID(ENTERPRISE + ".3.5"), new Integer32(unit))};
        sendTrap(type, vbs);
    }

    /** Sends a v1 trap of the node's enterprise with the specific type and variables. */
    private void sendTrap(int type, VariableBinding... vbs) throws Exception {
        fx.sendTrap("127.0.0.1", DeviceFixture.COMMUNITY, ENTERPRISE + ".2.1",
            SnmpConstants.ENTERPRISESPECIFIC, type, vbs);
    }

    /** The next n alarm notifications that reach the host, each within 5 s. */
    private List<AlarmNotification> alarms(int n) throws InterruptedException {
        List<AlarmNotification> result = new ArrayList<AlarmNotification>();
        for (Notification next : next(Notification.NT_ALARM, n)) {
            result.add((AlarmNotification) next);
        }
        return result;
    }

    /** The next n notifications of the type that reach the host, each within 5 s. */
    private List<Notification> next(int type, int n) throws InterruptedException {
        // Notifications of other types are taken from the queue and dropped, so a later call
        // cannot see them; a 5 s timeout fails the assertion, listing what was gathered so far.
        List<Notification> got = new ArrayList<Notification>();
        while (got.size() < n) {
            Notification next = notifs.queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("only " + got, next);
            if (next.getTypeId() == type) {
                got.add(next);
            }
        }
        return got;
    }

    /**
     * Gives the NE sequence numbers as a list string such as "[3, 4, 5]", so a whole order is
     * checked in one assertEquals.
     */
    private static String neSeqs(List<AlarmNotification> list) {
        List<Long> seqs = new ArrayList<Long>();
        for (AlarmNotification an : list) {
            seqs.add(an.getNeSequenceNumber());
        }
        return seqs.toString();
    }

    @Test
    public void gapIsRefetchedFromTheTrapLog() throws Exception {
        load();
        // Traps 3 and 4 arrive in order; 6 arrives after 4, so it is held while 5 is refetched
        // from the log, and 6 follows only then.
        trap(3, 1, 101, 4, 2, true);
        trap(4, 1, 102, 3, 3, true);
        trap(5, 1, 103, 5, 0, false); // lost on the way
        trap(6, 1, 104, 2, 0, true);
        List<AlarmNotification> got = alarms(3);
        assertEquals("[3, 4, 5]", neSeqs(got));
        // The refetched alarm has the text written to log column 4, so it was read from the log
        // and not sent.
        assertEquals("trap 5", got.get(2).getProbCauseQual());
        assertEquals("99.1.3", got.get(2).getAlarmId());
        assertEquals("[6]", neSeqs(alarms(1)));
    }

    @Test
    public void lostLastTrapIsFoundByThePoll() throws Exception {
        // A SyncDistributor polling every second is registered only while load() creates the
        // resource's syncer; the finally restores the earlier service for the other tests.
        SnmpHost.registerServices();
        ServiceLocator sl = ServiceLocator.getInstance();
        Object registered = sl.lookup("SyncFactory", true);
        SyncDistributor fast = new SyncDistributor();
        Properties props = new Properties();
        props.setProperty("SyncFactory.pollInterval", "1");
        fast.init(props);
        sl.register("SyncFactory", fast);
        try {
            load();
        } finally {
            sl.register("SyncFactory", registered);
        }
        // With LAST at 3 and nothing sent, only the one-second poll shows the missing number, and
        // the refetch must then arrive within the 5 s wait.
        trap(3, 1, 101, 4, 2, false); // no later trap shows the gap
        assertEquals("[3]", neSeqs(alarms(1)));
    }

    @Test
    public void clearIsPairedWithItsAlarm() throws Exception {
        load();
        trap(3, 1, 101, 4, 2, true);
        AlarmNotification raised = alarms(1).get(0);
        // The clear is specific type 2 with the same code and unit as the raised alarm.
        trap(4, 2, 101, 1, 2, true);
        AlarmNotification cleared = alarms(1).get(0);
        assertEquals("99.1.1", cleared.getAlarmId());
        // The cleared alarm's previous sequence is the host sequence number of the raised alarm,
        // not its NE number.
        assertTrue(cleared.toString(),
                   cleared.toString().contains(", previous=" + raised.getSequenceNumber() + ","));
    }

    /** A clearable alarm with the sequence number, id and severity on the source MOID. */
    private static AlarmNotification alarm(MOID source, long seq, String id, Severity severity) {
        AlarmNotification an = AlarmNotificationFactory.createNotification(source, seq, severity,
                                                                           "unknown", true);
        an.setAlarmId(id);
        return an;
    }

    @Test
    public void cachePairsByAlarmIdWithinItsSourceOnly() {
        SnmpHost.registerServices();
        TrapCacheImpl cache = new TrapCacheImpl();
        MOID unit2 = new MOID("Unit", "exUnitEntry:2", new RID("r"));
        MOID unit3 = new MOID("Unit", "exUnitEntry:3", new RID("r"));
        // Traced: a first add returns null and marks the trend more severe; a lower severity with
        // the same id and source returns 10, the earlier alarm's sequence number.
        AlarmNotification first = alarm(unit2, 10, "99.1.1", Severity.SEVERITY_MAJOR);
        assertNull(cache.add(first));
        assertTrue(first.toString(), first.toString().contains("trend=more severe"));
        AlarmNotification lower = alarm(unit2, 11, "99.1.1", Severity.SEVERITY_MINOR);
        assertEquals(Long.valueOf(10), cache.add(lower));
        assertTrue(lower.toString(), lower.toString().contains("trend=less severe"));
        // The same id on another source returns null, since pairing is within one source.
        assertNull(cache.add(alarm(unit3, 12, "99.1.1", Severity.SEVERITY_MAJOR)));
        // A clear with an id not cached returns null.
        assertNull(cache.add(alarm(unit2, 13, "99.1.2", Severity.SEVERITY_CLEARED)));
        // Clearing 99.1.1 on unit 2 returns 11, the latest alarm paired, and leaves unit 2 without
        // alarms; only unit 3's alarm stays cached.
        assertEquals(Long.valueOf(11), cache.add(alarm(unit2, 14, "99.1.1", Severity.SEVERITY_CLEARED)));
        assertEquals(0, cache.getAlarms(unit2).size());
        assertEquals(1, cache.getAlarms().size());
    }

    @Test
    public void hardResyncRemovesCachedAlarmsThenSendsCurrent() throws Exception {
        load();
        // The resync is started by reading the HardResync attribute, which returns null.
        assertEquals(null, server().getAttribute(alarms, "HardResync"));
        // Two removes come first, one for each start-up alarm in the cache, then the current
        // alarms again with NE numbers 1 and 2.
        List<AlarmNotification> got = alarms(4);
        assertEquals(AlarmNotification.ALARM_TYPE_REMOVE, got.get(0).getAlarmType());
        assertEquals(AlarmNotification.ALARM_TYPE_REMOVE, got.get(1).getAlarmType());
        assertEquals("[1, 2]", neSeqs(got.subList(2, 4)));
        assertTrue(got.get(2).getAlarmType() != AlarmNotification.ALARM_TYPE_REMOVE);
    }

    @Test
    public void softResyncSendsCurrentAlarmsAndInSynch() throws Exception {
        load();
        // Unlike the hard resync, no removes come first: the first two alarms are the current
        // ones.
        server().getAttribute(alarms, "SoftResync");
        List<AlarmNotification> got = alarms(2);
        assertEquals("[1, 2]", neSeqs(got));
        assertEquals("Fan failure", got.get(0).getProbCauseQual());
        // the node says it is reachable again: current alarms, then the in-synch notification
        sendTrap(SnmpConstants.DEVICE_REACHED);
        List<Long> seqs = new ArrayList<Long>();
        Notification n;
        // Collects every notification up to the first state change; if none comes within 5 s, n is
        // null and the assertion below fails.
        while ((n = notifs.queue.poll(5, TimeUnit.SECONDS)) != null
               && n.getTypeId() != Notification.NT_STATE_CHANGE) {
            seqs.add(n.getNeSequenceNumber()); // -1: the resync trap itself
        }
        assertNotNull("no in-synch notification", n);
        assertTrue(n.toString(), n.toString().contains("InSynch"));
        assertTrue(seqs.toString(), seqs.contains(1L) && seqs.contains(2L));
    }

    @Test
    public void notificationDuringResyncIsSentOnceWhenItEnds() throws Exception {
        SnmpHost.registerServices();
        // inResync tells the test the resync is inside the slow poll; release lets the poll
        // return, after at most 5 s.
        final CountDownLatch inResync = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        RID rid = new RID("resyncing");
        final TrapSyncImpl ts = new TrapSyncImpl(rid, new ExampleNodeTrapRefetch() {
            public long getLastSequenceNumber(no.dravivio.mgt.OID oid) { // a slow node
                inResync.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // ends the resync
                }
                return -1;
            }
        }, notifs, 0);
        // The resync runs on its own thread so the test can send a notification while it is in
        // progress.
        Thread resync = new Thread(ts::softResync);
        resync.start();
        // Waits until the resync is surely running before the notification is sent.
        assertTrue(inResync.await(5, TimeUnit.SECONDS));
        AlarmNotification an = alarm(new MOID("System", "eqroot", rid), 1, "1.2.0", Severity.SEVERITY_WARNING);
        an.setMeMoid(an.getMOID());
        ts.processNotification(an); // no NE sequence number: sent without a sequence check
        release.countDown();
        // Bounded wait, so a resync that hangs cannot block the test.
        resync.join(5000);
        ts.shutdown(false);
        // Exactly one notification in the queue: sent once, and not sent again when the resync
        // ends.
        assertEquals(1, notifs.queue.size());
    }

    @Test
    public void failedHardResyncDoesNotBlockTheNext() {
        SnmpHost.registerServices();
        // no Alarms bean for the resource: its syncer has no resync object and each resync fails
        TrapSyncImpl ts = new TrapSyncImpl(new RID("noalarms"), null, "127.0.0.9", null, notifs,
                                           null, null, 0);
        // The failed hard resync must not leave a resync marked as running; otherwise the soft
        // resync would be refused and return false.
        assertFalse(ts.hardResync());
        assertTrue(ts.softResync());
        ts.shutdown(false);
    }

    @Test
    public void alarmLoaderOfAnUnknownColumnFailsWithItsCause() throws Exception {
        SnmpHost.registerServices();
        fx = new DeviceFixture(EXAMPLE_DATA);
        DeviceFixture.dropTrapReceiver();
        // The adapter is built from the fixture's properties and shut down in the finally, also
        // when an assertion fails.
        SnmpAdapter adapter = DeviceFixture.factory().getAdapter(fx.props());
        // The overridden column order asks for a column the node does not have.
        AlarmStatusLoader loader = new ExampleNodeAlarmStatusLoader() {
            protected String[] getColumnOrder() {
                return new String[] {"exNoSuchColumn"};
            }
        };
        loader.setAdapter(adapter);
        try {
            // The failure shows on reading the first batch, as a RemoteException naming the
            // column.
            loader.getCurrentAlarms().next_n(10);
            fail("no failure");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exNoSuchColumn"));
        } finally {
            adapter.shutdown();
        }
    }

    @Test
    public void avcTrapGapIsRefetchedFromTheHistory() throws Exception {
        load();
        // the resource's syncer of "eqroot" is an AvcTrapSyncImpl (feature avctraps)
        avcTrap(1, "exUnitEntry:2", "UnitName=psu-a"); // the first change the node logged
        List<Notification> got = next(Notification.NT_AVC, 1);
        avcTrap(3, "exUnitEntry:1", "UnitName=rack"); // change 2 did not come
        got.addAll(next(Notification.NT_AVC, 2));
        assertEquals(1, got.get(0).getSequenceNumber());
        Notification n = got.get(1);
        assertEquals(2, n.getSequenceNumber());
        // Source and value of change 2 come from the node's history data, not from any trap sent
        // here.
        assertEquals(new MOID("Unit", "exUnitEntry:3", resource.getRID()), n.getSource());
        assertTrue(n.toString(), n.toString().contains("UnitName=fan-1"));
        n = got.get(2);
        assertEquals(3, n.getSequenceNumber());
        assertEquals(new MOID("Unit", "exUnitEntry:1", resource.getRID()), n.getSource());
        assertTrue(n.toString(), n.toString().contains("UnitName=rack"));
    }

    /** Sends the node's attribute-change trap: the new exAvcTable row, a change of a Unit. */
    private void avcTrap(int seq, String instance, String value) throws Exception {
        // Prefix of the change table columns; each variable's OID ends in the column number and
        // the change number, e.g. column 3 of change 3 is ENTERPRISE + ".1.5.2.1.3.3".
        String avc = ENTERPRISE + ".1.5.2.1.";
        String i = "." + seq;
        sendTrap(5, new VariableBinding(new OID(avc + "1" + i), new Integer32(seq)),
                 new VariableBinding(new OID(avc + "2" + i), new OctetString("Unit")),
                 new VariableBinding(new OID(avc + "3" + i), new OctetString(instance)),
                 new VariableBinding(new OID(avc + "4" + i), new Integer32(3)),
                 new VariableBinding(new OID(avc + "5" + i), new OctetString(value)));
    }

    /** Runs one host command against a new example node; returns the lines printed. */
    private List<String> host(String... command) throws Exception {
        // load() is not called, so no resource is loaded here; fx is kept so tearDown stops the
        // fixture.
        SnmpHost.registerServices();
        typesLoader();
        fx = new DeviceFixture(EXAMPLE_DATA);
        return fx.host(command);
    }

    @Test
    public void hostResyncPrintsWhatTheResyncSends() throws Exception {
        List<String> hard = host("resync", "hard");
        assertEquals(hard.toString(), "HardResync: 4 notifications", hard.get(4));
        assertTrue(hard.get(0), hard.get(0).contains(", alarmType=3, "));
        assertTrue(hard.get(1), hard.get(1).contains(", alarmType=3, "));
        assertTrue(hard.get(2), hard.get(2).contains(", neSeq=1, "));
    }

    @Test
    public void hostAlarmsPrintsTheCurrentAlarms() throws Exception {
        List<String> lines = host("alarms");
        // Two current alarms, one per line, then the count.
        assertEquals(lines.toString(), 3, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("alarmId=99.1.2, alarmType=1, severity=minor"));
        assertTrue(lines.get(1), lines.get(1).contains("alarmId=99.1.3, alarmType=1, severity=critical"));
        assertEquals("2 alarm", lines.get(2));
    }

    @Test
    public void hostHistoryPrintsTheTrapLog() throws Exception {
        List<String> lines = host("history");
        // Two logged traps, then the count; the second line is the log row whose text is
        // Temperature high.
        assertEquals(lines.toString(), "2 logged", lines.get(2));
        assertTrue(lines.get(0), lines.get(0).contains(", neSeq=1, "));
        assertTrue(lines.get(1), lines.get(1).contains("probCauseQual=Temperature high"));
    }

    @Test
    public void hostTrapCachePrintsTheAlarmsHeldActive() throws Exception {
        // The count is the last line, and the two lines before it are the cached alarms.
        List<String> lines = host("trapcache", "1");
        assertEquals(lines.toString(), "2 cached", lines.get(lines.size() - 1));
        String cached = lines.subList(lines.size() - 3, lines.size() - 1).toString();
        assertTrue(cached, cached.contains("cached: ") && cached.contains("alarmId=99.1.2"));
        assertTrue(cached, cached.contains("alarmId=99.1.3"));
    }

    @Test
    public void unitWithoutAlarmLoaderGetsDummySyncerThatForwards() throws Exception {
        SnmpHost.registerServices();
        SyncFactory f = (SyncFactory) ServiceLocator.getInstance().lookup("SyncFactory", true);
        RID rid = new RID("dummy");
        // Without a mapper, resource or alarm loader the factory gives a syncer whose class name
        // contains Dummy.
        TrapSync ts = f.getSyncer(rid, null, "127.0.0.9", null, notifs, null);
        AlarmNotification an = AlarmNotificationFactory.createNotification(new MOID("System", "system", rid), 1L);
        an.setMeMoid(new MOID("System", "system", rid));
        ts.processNotification(an);
        // The same object reaches the listener, so it was passed on without being copied or
        // checked.
        assertTrue(notifs.queue.poll() == an);
        // Both resyncs report success.
        assertTrue(ts.softResync() && ts.hardResync());
        assertTrue(ts.getClass().getName(), ts.getClass().getName().contains("Dummy"));
    }
}
