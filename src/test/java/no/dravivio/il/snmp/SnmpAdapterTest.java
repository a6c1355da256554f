/*
 * Checks the SNMP adapter from the registered SnmpFactory against an SNMP device on a loopback
 * port. One device serves the whole class: it is started in @BeforeClass and stopped in
 * @AfterClass. Each test gets a new adapter built from the fixture's props, with a 500 ms timeout
 * and no retries. Device values written by one test, such as sysContact and ifAdminStatus.3,
 * remain for the tests that run after it. The hold-off test starts a second device of its own, so
 * stopping it leaves the shared one running.
 */
package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SNMP4J adapter against the device stand-in on a loopback port. */
public class SnmpAdapterTest {

    private static DeviceFixture fx;
    private SnmpAdapter adapter;

    @BeforeClass
    public static void startDevice() throws Exception {
        fx = new DeviceFixture();
    }

    @AfterClass
    public static void stopDevice() {
        fx.stop();
    }

    @Before
    public void createAdapter() {
        // A fresh adapter per test, so statistics start disabled, as
        // statisticsCountOperationsOnceEnabled expects.
        adapter = DeviceFixture.factory().getAdapter(fx.props());
    }

    @Test
    public void readsScalarsByNameAndNumberKeyedWithoutInstance() {
        // Requests can be names or numbers, with or without an instance. Result keys drop the
        // instance ("ifDescr.2" becomes "ifDescr"), so four requests give four keys.
        Map<String, ?> values = adapter.getAttributes(
            Arrays.asList("sysDescr.0", "1.3.6.1.2.1.1.2.0", "sysUpTime", "ifDescr.2"), null);
        assertEquals("Linux stand-in 5.10.0 #1 SMP x86_64", values.get("sysDescr"));
        assertEquals("1.3.6.1.4.1.8072.3.2.10", values.get("1.3.6.1.2.1.1.2"));
        assertTrue(values.get("sysUpTime") instanceof Long);
        assertEquals("eth0", values.get("ifDescr"));
        assertEquals(4, values.size());
    }

    @Test
    public void missingInstanceIsRemoteErrorUnlessSuppressed() {
        try {
            // A single absent instance, ifDescr.9, makes the whole request throw RemoteException.
            adapter.getAttributes(Arrays.asList("sysName.0", "ifDescr.9"), null);
            fail("missing instance must be reported");
        } catch (RemoteException e) {
            // expected
        }
        // The overload taking true skips the absent value and returns the rest.
        Map<String, ?> values = adapter.getAttributes(Arrays.asList("sysName.0", "ifDescr.9"),
                                                      true, null);
        assertEquals("device1", values.get("sysName"));
        assertFalse(values.containsKey("ifDescr"));
    }

    @Test
    public void writesWritableObjectAndReadsItBack() {
        // Written with the .0 instance, then read back by the bare name.
        adapter.setAttribute("sysContact.0", "noc@example.org", null);
        assertEquals("noc@example.org", adapter.getAttribute("sysContact", null));
        // Here the read uses the full "ifAdminStatus.3" as its OID.
        adapter.setAttribute("ifAdminStatus.3", Integer.valueOf(1), null);
        assertEquals(Integer.valueOf(1), adapter.getAttribute("ifAdminStatus.3", null));
    }

    @Test
    public void refusedWriteIsReported() {
        try {
            // sysDescr is read-only, so the write is refused.
            adapter.setAttribute("sysDescr.0", "changed", null);
            fail("write of a read-only object must be refused");
        } catch (RemoteException e) {
            // expected
        }
        // With the extra true, the refusal returns null instead of throwing, and the value stays
        // unchanged.
        assertNull(adapter.setAttribute("sysDescr.0", "changed", null, true));
        assertEquals("Linux stand-in 5.10.0 #1 SMP x86_64", adapter.getAttribute("sysDescr", null));
    }

    @Test
    public void walksTableInChunks() {
        // ifTable has three rows: the first chunk holds two, the second the one left, and hasNext
        // is then false.
        SnmpTableIterator it = adapter.getSnmpTableIterator(
            "ifTable", new String[] {"ifDescr", "ifSpeed"}, null);
        SnmpTable first = it.next_n_table(2);
        assertEquals(2, first.getRowCount());
        assertEquals("lo", first.getValueAt(0, "ifDescr"));
        assertEquals(Long.valueOf(1000000000L), first.getValueAt(1, "ifSpeed"));
        // The index table holds each row's index as a string, for example "2" for the second row.
        assertEquals("2", first.getIndexTable().getValueAt(1, 0));
        assertTrue(it.hasNext());
        SnmpTable rest = it.next_n_table(2);
        assertEquals(1, rest.getRowCount());
        // Columns can be read by position as well as by name: column 0 is ifDescr.
        assertEquals("eth1", rest.getValueAt(0, 0));
        assertEquals("3", rest.getIndexTable().getValueAt(0, 0));
        assertFalse(it.hasNext());
    }

    @Test
    public void indexTableOfTableOrEntry() {
        SnmpTable idx = adapter.getIndexTable("ifEntry", null);
        assertEquals(Arrays.asList("1", "2", "3"), idx.getColumn(0));
        idx = adapter.getIndexTable("ipAddrTable", null);
        assertEquals(Arrays.asList("10.0.0.1", "127.0.0.1"), idx.getColumn(0));
    }

    @Test
    public void readsRowsFromStartIndex() {
        SnmpTable t = adapter.getTable("ipAddrTable", new String[] {"ipAdEntIfIndex",
            "ipAdEntNetMask"}, "127", 0, null);
        assertEquals(1, t.getRowCount());
        assertEquals("127.0.0.1", t.getIndexTable().getValueAt(0, 0));
        assertEquals(Integer.valueOf(1), t.getValueAt(0, "ipAdEntIfIndex"));
        assertEquals("255.0.0.0", t.getValueAt(0, "ipAdEntNetMask"));
    }

    @Test
    public void scanFindsOnlyTheStandIn() throws Exception {
        final List<String> found = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        final Object handback = new Object();
        adapter.scanNetwork("127.0.0.1-3", "sysName", DeviceFixture.COMMUNITY, 0, 300,
            new ScanListener() {
                public void deviceFound(String ip, Object value, Object hb) {
                    synchronized (found) {
                        found.add(ip + "=" + value + (hb == handback));
                    }
                }

                public void scanFinished(Object hb) {
                    if (hb == handback) {
                        done.countDown();
                    }
                }
            }, handback);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("127.0.0.1=device1true"), found);
    }

    @Test
    public void statisticsCountOperationsOnceEnabled() {
        // Calls made before enabling are not counted; after it, one get and one table read make
        // two.
        adapter.getAttribute("sysName", null);
        assertEquals("(Not enabled)", adapter.getStatistics());
        adapter.setStatisticsEnable(true);
        adapter.getAttribute("sysName", null);
        adapter.getTable("ifTable", new String[] {"ifDescr"}, 0, null);
        assertTrue(adapter.getStatistics(), adapter.getStatistics().contains("(2 ops)"));
    }

    @Test
    public void noAnswerIsEnvironmentErrorThenHeldOff() throws Exception {
        // A device of its own, so stopping it leaves the shared fx device running.
        DeviceFixture own = new DeviceFixture();
        SnmpProperties props = own.props();
        props.setEqId("MIB_II"); // its signature config sets the hold-off time
        SnmpAdapter a = DeviceFixture.factory().getAdapter(props);
        // The device is stopped before the first request, so that request fails with
        // EnvironmentException.
        own.stop();
        try {
            a.getAttribute("sysName", null);
            fail("no answer must be reported");
        } catch (EnvironmentException e) {
            // expected
        }
        // Although the device is running again, the next call fails in under 400 ms, below the 500
        // ms timeout, because the adapter is still in hold-off.
        own.device.start();
        try {
            long start = System.currentTimeMillis();
            try {
                a.getAttribute("sysName", null);
                fail("a device that just failed is held off");
            } catch (EnvironmentException e) {
                assertTrue(System.currentTimeMillis() - start < 400);
            }
            // The shared adapter still reads its own device, so the hold-off affects only the
            // failed one.
            assertEquals("device1", adapter.getAttribute("sysName", null));
        } finally {
            own.stop();
        }
    }
}
