/*
 * Runs host commands through DeviceFixture.host against the SNMP device, loaded with either the
 * example-node data or the MIB-II data, and checks the printed lines and the device's values. Each
 * test creates its own fixture in fx, and the @After method stops it. The create, set and batch
 * tests read device OIDs directly to confirm a change reached the device. A few tests call
 * SnmpHost.registerServices and then use SnmpDiscovery or the loaded SnmpResource directly rather
 * than going through host output.
 */
package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.il.snmp.discovery.SnmpDiscovery;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.stub.host.SnmpHost;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs a management server asks of the layer, run as the example host runs them
 * (SnmpHost.run) against the device stand-in.
 */
public class HostJobsTest {

    /**
     * Relative to the tests' working directory, like DeviceFixture.MIB2_DATA.
     */
    static final String NODE_DATA = "../stubs/data/example-node-device.txt";
    /**
     * Column prefix of the user name; appending a row index such as "5" gives that row's OID on
     * the device.
     */
    static final String USER_NAME = "1.3.6.1.4.1.99999.1.1.1.2.";

    /**
     * Null until a test assigns it; some tests replace it partway through.
     */
    private DeviceFixture fx;

    @After
    public void stop() {
        // Guards a test that failed before creating its fixture.
        if (fx != null) {
            fx.stop();
        }
    }

    /** Runs one host command against the device; returns the lines printed. */
    private List<String> host(String... command) throws Exception {
        return fx.host(command);
    }

    /** The "@rid" end of the device's MOIDs as printed. */
    private String rid() {
        return "@" + fx.rid();
    }

    private static Object service(String name) {
        return ServiceLocator.getInstance().lookup(name, true);
    }

    @Test
    public void discover() throws Exception {
        // On the example node, discover prints exactly these seven lines, in this order.
        fx = new DeviceFixture(NODE_DATA);
        assertEquals(Arrays.asList("discovered: true", "type: EXAMPLE_NODE",
                "sysDescr: Example node EN-100, software 2.1", "serialNumber: EN100-4711",
                "broadcastAddress: false", "support: true", "detectType: EXAMPLE_NODE"),
            host("discover"));
        // The first device is stopped before the MIB-II one starts. Its output is checked with
        // contains because only some lines matter.
        fx.stop();
        fx = new DeviceFixture(DeviceFixture.MIB2_DATA);
        List<String> mib2 = host("discover");
        assertTrue(mib2.toString(), mib2.contains("type: MIB_II"));
        assertTrue(mib2.toString(), mib2.contains("serialNumber: device1"));
        assertTrue(mib2.toString(), mib2.contains("detectType: MIB_II"));
    }

    @Test
    public void discoveryAsksASignatureOidOnceForAllTypes() throws Exception {
        fx = new DeviceFixture(DeviceFixture.MIB2_DATA);
        SnmpHost.registerServices();
        SnmpDiscovery d = new SnmpDiscovery();
        // Statistics are enabled on the discovery's adapter after connect and before discover, so
        // the count covers only discovery's requests.
        assertTrue(d.connect("127.0.0.1", DeviceFixture.COMMUNITY, null, null, fx.props()));
        SnmpAdapter probe = d.getAdapter();
        probe.setStatisticsEnable(true);
        assertTrue(d.discover());
        // EXAMPLE_NODE is not matched on MIB-II data; the type falls back to MIB_II.
        assertEquals("MIB_II", d.getEqType());
        // EXAMPLE_NODE's signature is tried first and fails; MIB_II's asks the same sysObjectID.0
        assertTrue(probe.getStatistics(), probe.getStatistics().contains("(1 ops)"));
    }

    @Test
    public void load() throws Exception {
        fx = new DeviceFixture(NODE_DATA);
        // The first printed line is always the root System:eqroot, and loaded rows such as
        // Unit:exUnitEntry:3 follow.
        List<String> out = host("load", "parent=Network:net-load");
        assertEquals("root: System:eqroot" + rid(), out.get(0));
        assertTrue(out.toString(), out.contains("type: EXAMPLE_NODE"));
        assertTrue(out.toString(), out.contains("object: Unit:exUnitEntry:3" + rid()));
        SnmpResource resource = (SnmpResource)
            ((MBeanContainer) service("MBeanContainer")).getMResource(fx.rid());
        assertEquals("EXAMPLE_NODE", resource.getEquipmentType());
        try {
            ((RelationService) service("RelationService")).createRelation(
                "net-load-127.0.0.1", "containment", "parent", null, "child", null);
            fail("the loader made no parent relation");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void read() throws Exception {
        fx = new DeviceFixture(DeviceFixture.MIB2_DATA);
        // containsAll is used because get may print the requested values in any order.
        List<String> out = host("get", "System", "system", "SysName", "IpAddress");
        assertTrue(out.toString(),
                   out.containsAll(Arrays.asList("SysName = device1", "IpAddress = 127.0.0.1")));
        // Row ifEntry:9 is absent. get prints the attribute followed by an
        // AttributesOperationException("Value NA") instead of failing.
        assertEquals(Arrays.asList("IfDescr = " + new AttributesOperationException("Value NA")),
            host("get", "Interface", "ifEntry:9", "IfDescr"));
        // An unmapped attribute makes get throw EnvironmentException rather than print a line.
        try {
            host("get", "System", "system", "NoSuchAttribute");
            fail("an unmapped attribute was read");
        } catch (EnvironmentException expected) {
        }
    }

    @Test
    public void write() throws Exception {
        fx = new DeviceFixture(DeviceFixture.MIB2_DATA);
        assertEquals(Arrays.asList("SysLocation = Rack 9"),
            host("set", "System", "system", "SysLocation=Rack 9"));
        // Reads sysLocation.0 from the device itself, confirming the set reached it.
        assertEquals("Rack 9", fx.device.get("1.3.6.1.2.1.1.6.0").toString());
        // For set, an unmapped attribute throws AttributesOperationException, not the
        // EnvironmentException that get throws.
        try {
            host("set", "System", "system", "NoSuchAttribute=1");
            fail("an unmapped attribute was set");
        } catch (AttributesOperationException expected) {
        }
    }

    @Test
    public void list() throws Exception {
        fx = new DeviceFixture(DeviceFixture.MIB2_DATA);
        // IfType=6 matches ifEntry:2 and ifEntry:3. The last line is the row count.
        List<String> out = host("list", "Interface", "IfType=6");
        assertEquals(3, out.size());
        assertTrue(out.get(0),
                   out.get(0).startsWith("Interface:ifEntry:2" + rid() + " IfIndex=2 IfDescr=eth0"));
        assertTrue(out.get(1), out.get(1).startsWith("Interface:ifEntry:3" + rid()));
        assertEquals("2 rows", out.get(2));
        out = host("list", "IpAddress", "10");
        assertEquals(Arrays.asList("IpAddress:ipAddrEntry:10.0.0.1" + rid()
            + " IpAdEntAddr=10.0.0.1 IpAdEntIfIndex=2 IpAdEntNetMask=255.255.255.0", "1 rows"), out);
        assertEquals(Arrays.asList("Interface:ifEntry:2" + rid(), "1 rows"),
                     host("list", "Interface", "2"));
    }

    @Test
    public void queryByAttributeListWhereOrOversizedFilter() throws Exception {
        fx = new DeviceFixture(DeviceFixture.MIB2_DATA);
        SnmpHost.registerServices();
        SnmpResource resource = fx.load(fx.props());
        // An AttributeList where clause with IfIndex=3 returns ifEntry:3 as the first of at most
        // ten rows.
        AttributeList where = new AttributeList();
        where.add(new Attribute("IfIndex", Integer.valueOf(3)));
        AxxIterator rows = resource.getIterator("Interface", null, where, null);
        assertEquals(new MOID("Interface", "ifEntry:3", fx.rid()),
                     ((MoAttributeList) rows.next_n(10)[0]).getMOID());
        // A ManagedResourceWhere of "2.1" with an empty list gives no rows at all.
        assertTrue(resource.getIterator("Interface", null,
            new ManagedResourceWhere("2.1", new AttributeList()), null).next_n(10).length == 0);
    }

    @Test
    public void tableMBean() throws Exception {
        fx = new DeviceFixture(NODE_DATA);
        // The table command prints the AxxMBTable MOID, with instance Users.eqroot, and then its
        // two user rows.
        List<String> out = host("table", "System", "eqroot", "Users");
        MOID table = new MOID("no.dravivio.mgt.AxxMBTable", "Users.eqroot", fx.rid());
        assertEquals(Arrays.asList("table: " + table,
            "User:exUserEntry:1" + rid() + " UserIndex=1 UserName=admin UserLevel=3 UserStatus=1",
            "User:exUserEntry:2" + rid()
                + " UserIndex=2 UserName=operator UserLevel=2 UserStatus=1",
            "2 rows"), out);
        // The table MBean must stay registered in the ManagementServer after the command.
        assertTrue(((ManagementServer) service("ManagementServer")).getMBean(table)
                   instanceof AxxMBTable);
    }

    @Test
    public void createAndDelete() throws Exception {
        fx = new DeviceFixture(NODE_DATA);
        // The created row's instance comes from UserIndex=5. After delete, the device holds no
        // name for row 5.
        assertEquals(Arrays.asList("created User:exUserEntry:5" + rid()),
            host("create", "User", "UserIndex=5", "UserName=tester", "UserLevel=1"));
        assertEquals("tester", fx.device.get(USER_NAME + "5").toString());
        assertEquals(Arrays.asList("deleted User:exUserEntry:5" + rid()),
                     host("delete", "User", "exUserEntry:5"));
        assertNull(fx.device.get(USER_NAME + "5"));
    }

    @Test
    public void batch() throws Exception {
        fx = new DeviceFixture(NODE_DATA);
        // Three batch lines: a get that succeeds, a set of SysDescr that fails on this device, and
        // a create of user 6.
        File file = File.createTempFile("batch", ".txt");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("get User exUserEntry:1 UserName\nset System system SysDescr=read-only\n"
                + "create User UserIndex=6 UserName=b\n");
        w.close();
        List<String> out = host("batch", file.getPath(), "1");
        assertEquals("1 get ok UserName=admin", out.get(0));
        assertTrue(out.get(1), out.get(1).startsWith("2 set failed: "));
        assertEquals("3 create not run", out.get(2));
        assertNull(fx.device.get(USER_NAME + "6"));
        // Without that argument, the run goes on past the failure and creates user 6.
        out = host("batch", file.getPath());
        assertTrue(out.get(1), out.get(1).startsWith("2 set failed: "));
        assertEquals("3 create ok User:<>exUserEntry:6" + rid(), out.get(2));
        assertEquals("b", fx.device.get(USER_NAME + "6").toString());
    }

    @Test
    public void scan() throws Exception {
        fx = new DeviceFixture(NODE_DATA);
        assertEquals(Arrays.asList("found 127.0.0.1 Example node EN-100, software 2.1", "1 found"),
            host("scan", "127.0.0.1/32", DeviceFixture.COMMUNITY));
    }
}
