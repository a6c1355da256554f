/*
 * Tests the factory's two read-cache wrappers, chosen by the "Cache" setting of a config entry,
 * against the device served by one DeviceFixture shared by the whole class. Most tests build an
 * adapter through adapter(...), which keeps it in a field so the @After method shuts it down. Some
 * tests change device values directly, or put a Cache setting on the shared EXAMPLE_NODE type
 * entry, and undo this in finally blocks so that later tests start from the data file's values.
 * The checks cover four things: cached objects hide device changes, writes reach the device and
 * show on the next read, errors match the plain adapter, and concurrent sets finish.
 */
package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.cache.SnmpCacheHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.stub.host.SnmpHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;

/** The factory's read-cache wrappers (setting "Cache" of the type) against the device stand-in. */
public class CachedAdaptersTest {

    /**
     * Set on the properties of each adapter built here, so the symbolic names the tests use, such
     * as sysUpTime.0 and exUnitName.2, can be resolved.
     */
    private static final List<String> MIBS =
        Arrays.asList("SNMPv2-SMI", "RFC1213-MIB", "EXAMPLE-NODE-MIB");
    /**
     * Numeric OIDs are used with fx.device to change or read the device directly, past the adapter
     * and any cache it keeps.
     */
    private static final String SYS_UP_TIME = "1.3.6.1.2.1.1.3.0";

    private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
    private static final String UNIT_NAME_1 = "1.3.6.1.4.1.99999.1.2.1.3.1";
    /**
     * Started once for the class; tests that change device values put them back, because every
     * later test shares the same device state.
     */
    private static DeviceFixture fx;
    private static NotificationHandler notifications;
    /**
     * Holds the adapter the current test made, so shutdown() can release it; it stays null in
     * tests that only use host commands or the resource.
     */
    private SnmpAdapter adapter;

    @BeforeClass
    public static void start() throws Exception {
        // The data file supplies the values asserted below, such as sysName node7 and the three
        // units 1 to 3 named chassis, psu-a and a third unit.
        fx = new DeviceFixture("../stubs/data/example-node-device.txt");
        // The host services are registered before NotificationHandler is looked up, so the lookup
        // below can find it.
        SnmpHost.registerServices();
        notifications = (NotificationHandler)
            ServiceLocator.getInstance().lookup("NotificationHandler", true);
    }

    @AfterClass
    public static void stop() {
        fx.stop();
    }

    @After
    public void shutdown() {
        // Only tests that built an adapter have one to shut down; when a test built two, only the
        // second is held here.
        if (adapter != null) {
            adapter.shutdown();
        }
    }

    /** An adapter from the factory for EXAMPLE_NODE with the given Cache setting (or none). */
    private SnmpAdapter adapter(String cache) {
        // The entry id EXAMPLE_NODE picks the node type whose cache file, according to the
        // comments below, names sysName and exUnitEntry.
        SnmpConfigEntry entry = new SnmpConfigEntry();
        entry.setId("EXAMPLE_NODE");
        // With no Cache setting the factory gives the plain adapter, as the last test checks.
        if (cache != null) {
            entry.add(SnmpFactoryImpl.CACHE, cache);
        }
        SnmpProperties props = fx.props();
        props.setMibList(MIBS);
        props.setSnmpConfigEntry(entry);
        // The adapter is stored before it is returned, so @After shuts it down even when a later
        // assertion fails.
        adapter = DeviceFixture.factory().getAdapter(props);
        return adapter;
    }

    @Test
    public void ehcacheAnswersRepeatedReadUntilItExpires() throws Exception {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_EHCACHE);
        // Entries are keyed by OID alone in the process's one CacheManager: start empty.
        CacheManager.getInstance().clearAll();
        // The first read fills the cache; the device is then set to 100000000 ticks, yet the
        // second read must still return the first value.
        long first = ((Long) a.getAttribute("sysUpTime.0", null)).longValue();
        fx.device.set(SYS_UP_TIME, new TimeTicks(100000000L));
        assertEquals(Long.valueOf(first), a.getAttribute("sysUpTime.0", null));

        // The lookup first tries a cache named after the object and falls back to the default one,
        // only to learn the time-to-live in use.
        Cache cache = CacheManager.getInstance().getCache("sysUpTime");
        if (cache == null) {
            cache = CacheManager.getInstance().getCache(SnmpCacheHandler.defaultCache);
        }
        // The test sleeps for the time-to-live plus a 500 ms margin, for example 2500 ms for a
        // two-second TTL, so the entry has expired before the next read.
        Thread.sleep(cache.getCacheConfiguration().getTimeToLiveSeconds() * 1000 + 500);
        // After expiry the read reaches the device; the assertion only needs a value no lower than
        // the one set.
        assertTrue(((Long) a.getAttribute("sysUpTime.0", null)).longValue() >= 100000000L);
    }

    @Test
    public void ehcacheWriteGoesToDeviceAndNextReadShowsIt() {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_EHCACHE);
        CacheManager.getInstance().clearAll();
        // The value comes from the data file, and this read puts it in the cache before the write.
        assertEquals("Site B, room 2", a.getAttribute("sysLocation.0", null));
        a.setAttribute("sysLocation.0", "Site C", null);
        // Reading the device OID directly shows that the write reached the device and did not only
        // change the cache.
        assertEquals("Site C", fx.device.get("1.3.6.1.2.1.1.6.0").toString());
        assertEquals("Site C", a.getAttribute("sysLocation.0", null));
    }

    @Test
    public void ehcacheAnswersWhatThePlainAdapterAnswers() {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_EHCACHE);
        // With start "2" and count -1, the result holds the single name psu-a.
        SnmpTable rows = a.getTable("exUnitTable", new String[] {"exUnitName"}, "2", -1, null);
        assertEquals(Arrays.asList("psu-a"), rows.getColumn(0));
        // a refused set with errors suppressed gives null
        assertNull(a.setAttributes(Collections.singletonMap("sysDescr.0", "x"), null, true));
        try {
            // Only units 1 to 3 exist, so instance 9 must raise an error.
            a.getAttributes(Arrays.asList("exUnitName.9"), null);
            fail("no error for a missing instance");
        } catch (RemoteException e) {
            // as the plain adapter
        }
    }

    @Test
    public void ehcacheSetAndListSetOfOneObjectDoNotDeadlock() throws Exception {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_EHCACHE);
        // No device on this port: the first set holds the adapter's set lock for its timeout.
        SnmpProperties props = a.getConfig();
        props.put(SnmpProperties.A_PORT, Integer.valueOf(DeviceFixture.freeUdpPort()));
        a.setConfig(props);
        // Each thread is started only once the previous one is waiting, so the later sets meet the
        // lock that the first one holds.
        Thread[] sets = {waiting(setter(a, "sysLocation.0", false)),
                         waiting(setter(a, "exUnitName.1", false)),
                         waiting(setter(a, "exUnitName.1", true))};
        for (Thread t : sets) {
            // Each join waits at most five seconds; a thread still alive after that is counted as
            // deadlocked.
            t.join(5000);
            assertFalse(t.getName() + " deadlocked", t.isAlive());
        }
    }

    /** Starts a daemon thread that sets the oid through a, alone or in a list. */
    private static Thread setter(final SnmpAdapter a, final String oid, final boolean list) {
        // The thread name is the OID, plus a suffix for the list form, so a failure message shows
        // which set hung.
        Thread t = new Thread(oid + (list ? " in a list" : "")) {
            public void run() {
                try {
                    if (list) {
                        // The list form sends a one-entry map through setAttributes instead of the
                        // single-object call.
                        a.setAttributes(Collections.singletonMap(oid, "x"), null);
                    } else {
                        a.setAttribute(oid, "x", null);
                    }
                } catch (RuntimeException e) {
                    // no device: the set fails
                }
            }
        };
        // As a daemon thread, a set that never returns does not keep the test JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Returns t once it waits (for a lock or an answer), at most a second later. */
    private static Thread waiting(Thread t) throws InterruptedException {
        // The loop polls every 10 ms up to 100 times, about one second; t is returned after that
        // even if it never waited, for example because it had already ended.
        for (int i = 0; i < 100 && t.getState() != Thread.State.WAITING
                 && t.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);
        }
        return t;
    }

    @Test
    public void snmpCacheAdapterGivesDeviceAnswers() {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_SNMP);
        assertTrue(a instanceof CachedSNMPAdapter);
        assertEquals("node7", a.getAttribute("sysName.0", null));
        // sysDescr has no instance, and the map keys are object names without instances, so
        // exUnitName.2 comes back under "exUnitName".
        Map<String, ?> values = a.getAttributes(Arrays.asList("sysDescr", "exUnitName.2"), null);
        assertEquals("Example node EN-100, software 2.1", values.get("sysDescr"));
        assertEquals("psu-a", values.get("exUnitName"));

        // A count of -1 gives all three units; column 1 is exUnitSerial, and the index table holds
        // "3" in its third row.
        SnmpTable table = a.getTable("exUnitTable", new String[] {"exUnitName", "exUnitSerial"},
                                     -1, null);
        assertEquals(3, table.getRowCount());
        assertEquals("EN100-4711", table.getValueAt(0, 1));
        assertEquals("3", table.getIndexTable().getValueAt(2, 0));
        // The iterator is asked for up to ten rows and gives the three that exist.
        SnmpTable rows = a.getSnmpTableIterator("exUnitTable", new String[] {"exUnitSerial"}, null)
            .next_n_table(10);
        assertEquals(3, rows.getRowCount());
        assertEquals("FN10-0042", rows.getValueAt(2, 0));

        a.setAttribute("exUnitName.3", "fan-east", null);
        // The device holds the new name, and the next read shows it instead of the old cached
        // value.
        assertEquals("fan-east", fx.device.get("1.3.6.1.4.1.99999.1.2.1.3.3").toString());
        assertEquals("fan-east", a.getAttribute("exUnitName.3", null));
    }

    @Test
    public void snmpCacheAnswersSupportedOidsFromCacheAndOthersFromDevice() {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_SNMP);
        // The description is saved so the finally block can put it back.
        String descr = (String) a.getAttribute("sysDescr", null);
        assertEquals("node7", a.getAttribute("sysName", null));
        try {
            // Writing to the device directly leaves the cache unaware, so the cached sysName stays
            // node7 while the uncached sysDescr reads the new value.
            fx.device.set(SYS_NAME, new OctetString("renamed"));
            fx.device.set(SYS_DESCR, new OctetString("changed"));
            // sysName is in EXAMPLE_NODE.cache.xml, sysDescr is not
            assertEquals("node7", a.getAttribute("sysName", null));
            assertEquals("changed", a.getAttribute("sysDescr", null));
        } finally {
            fx.device.set(SYS_NAME, new OctetString("node7"));
            fx.device.set(SYS_DESCR, new OctetString(descr));
        }
    }

    @Test
    public void snmpCacheWriteGoesToDeviceAndNextReadShowsIt() {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_SNMP);
        // This first read caches unit 1's row before the write.
        assertEquals("chassis", a.getAttribute("exUnitName.1", null));
        try {
            a.setAttribute("exUnitName.1", "rack", null);
            assertEquals("rack", fx.device.get(UNIT_NAME_1).toString());
            assertEquals("rack", a.getAttribute("exUnitName.1", null));
        } finally {
            fx.device.set(UNIT_NAME_1, new OctetString("chassis"));
        }
    }

    @Test
    public void snmpCacheAdapterGetsHostNotifications() {
        // The adapter is built only so that its wrapper receives host notifications; the return
        // value is not needed.
        adapter(SnmpFactoryImpl.CACHE_SNMP);
        // The wrapper asks the source of each notification it gets for its class.
        final boolean[] examined = new boolean[1];
        // The anonymous MOID records the call to getClassname in a one-element array, because the
        // inner class cannot assign a local variable.
        MOID source = new MOID("Unit", "exUnitEntry:3", null) {
            public String getClassname() {
                examined[0] = true;
                return super.getClassname();
            }
        };
        // The notification goes through the shared handler; the flag proves that the wrapper
        // received it and examined its source.
        notifications.handleNotification(new AVCNotification(source, 1, new AttributeList()), null);
        assertTrue(examined[0]);
    }

    @Test
    public void hostGetOnTypeWithCacheSettingRunsThroughTheCache() throws Exception {
        adapter(SnmpFactoryImpl.CACHE_EHCACHE);
        CacheManager cm = CacheManager.getInstance();
        cm.clearAll();
        // The Cache setting is added to the shared type so that host commands go through the
        // cache; the finally block removes it.
        SnmpConfigEntry type = exampleType(SnmpFactoryImpl.CACHE_EHCACHE);
        List<String> first, second;
        try {
            first = fx.host("get", "System", "eqroot", "SysName");
            fx.device.set(SYS_NAME, new OctetString("renamed"));
            // The second get runs after the device has been renamed, so a cached answer still says
            // node7.
            second = fx.host("get", "System", "eqroot", "SysName");
        } finally {
            type.remove(SnmpFactoryImpl.CACHE);
            fx.device.set(SYS_NAME, new OctetString("node7"));
        }
        // The assertions come after the finally block, so the setting and the device value are
        // restored whatever the gets returned.
        assertEquals(Arrays.asList("SysName = node7"), first);
        // the second get is answered from the cache the first one filled
        assertEquals(first, second);
    }

    @Test
    public void hostListAndLoadWithSnmpCacheGiveTheCachedTablesRows() throws Exception {
        // The plain listing is taken before the Cache setting is added, so it serves as the
        // expected result.
        List<String> plain = fx.host("list", "Unit");
        SnmpConfigEntry type = exampleType(SnmpFactoryImpl.CACHE_SNMP);
        List<String> list, load;
        try {
            // exUnitEntry is named in EXAMPLE_NODE.cache.xml
            list = fx.host("list", "Unit");
            load = fx.host("load");
        } finally {
            type.remove(SnmpFactoryImpl.CACHE);
        }
        // The listing's last line gives the row count, "3 rows" for the three units.
        assertEquals("3 rows", plain.get(plain.size() - 1));
        assertEquals(plain, list);
        // The load output must name unit 3 under the fixture's resource id.
        assertTrue(load.toString(), load.contains("object: Unit:exUnitEntry:3@" + fx.rid()));
    }

    @Test
    public void resourceGetWithSnmpCacheAnswersNamedScalarFromCache() throws Exception {
        SnmpConfigEntry type = exampleType(SnmpFactoryImpl.CACHE_SNMP);
        // The description is read from the device directly so it can be restored.
        String descr = fx.device.get(SYS_DESCR).toString();
        SnmpResource resource = null;
        try {
            // The resource is loaded after the setting is added, so its reads go through the
            // cache.
            resource = fx.load(fx.props());
            MOID system = new MOID("System", "eqroot", resource.getRID());
            assertEquals("node7", resource.getAttribute(system, "SysName"));
            fx.device.set(SYS_NAME, new OctetString("renamed"));
            fx.device.set(SYS_DESCR, new OctetString("changed"));
            // sysName is in EXAMPLE_NODE.cache.xml, sysDescr is not
            assertEquals("node7", resource.getAttribute(system, "SysName"));
            assertEquals("changed", resource.getAttribute(system, "SysDescr"));
        } finally {
            type.remove(SnmpFactoryImpl.CACHE);
            if (resource != null) {
                // Shutting down in finally releases the resource even when an assertion fails.
                resource.shutdown(false);
            }
            fx.device.set(SYS_NAME, new OctetString("node7"));
            fx.device.set(SYS_DESCR, new OctetString(descr));
        }
    }

    @Test
    public void snmpCacheAdapterWithoutCacheFactoryReadsTheDevice() {
        ServiceLocator sl = ServiceLocator.getInstance();
        // The registered CacheFactory is kept, replaced by null, and put back in finally; without
        // a factory the wrapper still gives the device's value, node7.
        Object factory = sl.lookup("CacheFactory", true);
        sl.register("CacheFactory", null);
        try {
            SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_SNMP);
            assertEquals("node7", a.getAttribute("sysName.0", null));
        } finally {
            sl.register("CacheFactory", factory);
        }
    }

    @Test
    public void snmpCacheKeepsWorkingWhenTheWrappedAdapterAnswersNothing() {
        SnmpProperties props = fx.props();
        props.setMibList(MIBS);
        // The wrapped adapter's three-argument getAttributes returns null for every call, so any
        // value must come from what the wrapper loaded in another way.
        adapter = new CachedSNMPAdapter(new SnmpAdapterImpl(props) {
            public Map<String, ?> getAttributes(List<String> oids, boolean suppress, Object c) {
                return null;
            }
        }, "EXAMPLE_NODE", props);
        // the first read loads the unit table, the second finds row 2 cached without the serial
        Map<String, ?> name = adapter.getAttributes(Arrays.asList("exUnitName.2"), null);
        assertEquals("psu-a", name.get("exUnitName"));
        // A missing serial gives an empty map rather than null or an error.
        assertTrue(adapter.getAttributes(Arrays.asList("exUnitSerial.2"), null).isEmpty());
    }

    @Test
    public void snmpCacheWritesOfColumnAndScalarShowInNextRead() {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_SNMP);
        // Both reads fill the cache before the writes, one of a table column and one of a scalar.
        assertEquals("psu-a", a.getAttribute("exUnitName.2", null));
        assertEquals("node7", a.getAttribute("sysName.0", null));
        try {
            a.setAttributes(Collections.singletonMap("exUnitName.2", "psu-b"), null);
            a.setAttribute("sysName.0", "renamed", null);
            assertEquals("psu-b", a.getAttribute("exUnitName.2", null));
            assertEquals("renamed", a.getAttribute("sysName.0", null));
        } finally {
            // Both device values are restored in finally even if a read assertion fails.
            fx.device.set("1.3.6.1.4.1.99999.1.2.1.3.2", new OctetString("psu-a"));
            fx.device.set(SYS_NAME, new OctetString("node7"));
        }
    }

    @Test
    public void snmpCacheWriteTheDeviceRefusesLeavesTheCache() {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_SNMP);
        // This read caches the serial before the refused writes.
        assertEquals("PS20-0815", a.getAttribute("exUnitSerial.2", null));
        // exUnitSerial is read-only; with errors suppressed the refusal gives null
        assertEquals(null, a.setAttributes(Collections.singletonMap("exUnitSerial.2", "X"), null,
                                           true));
        // The four-argument single set with errors suppressed also gives null.
        assertEquals(null, a.setAttribute("exUnitSerial.2", "X", null, true));
        // After the refusal the cached serial is unchanged.
        assertEquals("PS20-0815", a.getAttribute("exUnitSerial.2", null));
    }

    @Test
    public void snmpCacheIndexTablesWithoutStartIndexHaveTheDeviceRows() {
        SnmpAdapter a = adapter(SnmpFactoryImpl.CACHE_SNMP);
        // A null start index gives all three device rows.
        assertEquals(3, a.getIndexTable("exUnitEntry", (String) null, null).getRowCount());
        a.shutdown();
        // a previous index of ten rows, read again when the node has three units
        a = adapter(SnmpFactoryImpl.CACHE_SNMP);
        // The old ten-row index is replaced by the device's three rows, the last being "3".
        SnmpTable index = a.getIndexTable("exUnitEntry", tenRows(), null);
        assertEquals(3, index.getRowCount());
        assertEquals("3", index.getValueAt(2, 0));
        // none of its units is under index 4
        assertEquals(0, a.getIndexTable("exUnitEntry", tenRows(), "4", null).getRowCount());
    }

    /** An index table of the rows 1 to 10. */
    private static SnmpTable tenRows() {
        SnmpTable rows = new SnmpTable(new String[] {"Index"});
        for (int i = 0; i < 10; i++) {
            rows.setValueAt(i, 0, String.valueOf(i + 1));
        }
        return rows;
    }

    /** EXAMPLE_NODE's snmpsig entry, its Cache setting set to the value (tests remove it). */
    private static SnmpConfigEntry exampleType(String cache) {
        // The entry is the shared config container, so the added setting stays for later tests
        // until the caller removes it.
        SnmpConfigEntry type = (SnmpConfigEntry) ConfigManager.Default.lookup()
            .getContainer("snmpsig", "EXAMPLE_NODE", true);
        type.add(SnmpFactoryImpl.CACHE, cache);
        return type;
    }

    @Test
    public void noCacheSettingGivesThePlainAdapter() {
        SnmpAdapter a = adapter(null);
        // Without a Cache setting the result is neither of the two wrapper types.
        assertFalse(a instanceof CachedSNMPAdapter || a instanceof SimplifiedCachedSNMPAdapter);
    }
}
