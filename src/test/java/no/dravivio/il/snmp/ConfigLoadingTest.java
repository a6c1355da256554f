/*
 * Tests what the SNMP layer reads from the MIB_II and EXAMPLE_NODE configs, using the containers
 * the default ConfigManager hands out for the "snmp", "snmpsig" and "traps" kinds. Devices are
 * SnmpAdapter proxies built by device, which answer from a map or throw EnvironmentException for
 * every call. The mapping test resolves attributes to OIDs or ready values, the signature test
 * checks entry ordering and type detection, and the trap tests check alarm ids, severities and
 * source MOIDs. The last test builds its own ConfigManager on the test resources. It catches ERROR
 * log events from ConfigTypeManager's logger to confirm that bad or absent files give a null
 * container and a message naming the file.
 */
package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.Severity;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * Loads the MIB_II config through the ConfigManager, as the layer does, and checks what the
 * layer reads from it; and that bad or missing config files give no container.
 */
public class ConfigLoadingTest {

    /**
     * Shared resource id: the proxy's getIp answer and the RID of every MOID and trap built in
     * these tests, so expected MOIDs compare equal to the ones the code under test builds.
     */
    private static final RID RID = new RID("10.0.0.5");

    /**
     * The boolean passed to getContainer is kept as the tests use it. The non-null assert makes a
     * missing container fail here, naming the kind, instead of as a NullPointerException at the
     * first call on the cast result.
     */
    private static Object mib2(String kind) {
        Object c = ConfigManager.Default.lookup().getTypeManager(kind).getContainer("MIB_II", true);
        assertNotNull("MIB_II " + kind, c);
        return c;
    }

    /**
     * A device answering from values (OIDs without instance part, as adapters key them); with
     * null values, a device that does not answer.
     */
    private static SnmpAdapter device(final Map<String, Object> values) {
        // The proxy handles getIp, getAttribute and getAttributes by method name. Any other
        // adapter call throws UnsupportedOperationException, so a test that reaches an unexpected
        // method fails loudly instead of getting null.
        return (SnmpAdapter) Proxy.newProxyInstance(SnmpAdapter.class.getClassLoader(),
            new Class[] {SnmpAdapter.class}, (proxy, method, args) -> {
                // The null check comes first, so with null values every call, getIp included,
                // throws EnvironmentException, which is how a silent device behaves.
                if (values == null) {
                    throw new EnvironmentException("No answer");
                } else if (method.getName().equals("getIp")) {
                    return RID.getId();
                } else if (method.getName().equals("getAttribute")) {
                    // getAttribute looks up its argument exactly as passed, with no instance
                    // stripping, so callers must use the key form stored in the map.
                    return values.get(args[0]);
                } else if (method.getName().equals("getAttributes")) {
                    Map<String, Object> result = new HashMap<String, Object>();
                    for (Object oid : (List) args[0]) {
                        // Only a trailing ".0" is removed: "1.3.6.1.2.1.1.2.0" becomes
                        // "1.3.6.1.2.1.1.2", while "ifDescr.2" keeps its ".2". Keys not in the map
                        // are left out rather than put with null.
                        String key = ((String) oid).replaceAll("\\.0$", "");
                        if (values.containsKey(key)) {
                            result.put(key, values.get(key));
                        }
                    }
                    return result;
                }
                throw new UnsupportedOperationException(method.getName());
            });
    }

    /**
     * Checks that the result is an OID to be requested, not a ready value, and that the OID string
     * carries the expected instance.
     */
    private static void assertOid(String oid, ValueOrOid v) {
        assertEquals(ValueOrOid.OID, v.getType());
        assertEquals(oid, v.getValue());
    }

    @Test
    public void mappingTableResolvesAttributes() {
        SnmpMappingTable table = (SnmpMappingTable) mib2("snmp");
        SnmpAdapter adapter = device(Collections.<String, Object>singletonMap(
                "ipAdEntIfIndex.10.0.0.1", Integer.valueOf(2)));
        MOID system = new MOID("System", "system", RID);
        MOID ifRow = new MOID("Interface", "ifEntry:3", RID);
        MOID addrRow = new MOID("IpAddress", "ipAddrEntry:10.0.0.1", RID);

        // scalars and row columns as SnmpResource sends them
        assertOid("sysDescr.0", table.getValueOrOid(system, "SysDescr", false, adapter));
        assertOid("sysLocation.0", table.getValueOrOid(system, "SysLocation", false, adapter));
        assertOid("ifAdminStatus.3", table.getValueOrOid(ifRow, "IfAdminStatus", false, adapter));
        assertOid("ipAdEntNetMask.10.0.0.1",
                  table.getValueOrOid(addrRow, "IpAdEntNetMask", false, adapter));
        // oidFormat {ipAdEntIfIndex}: ifDescr of the address's interface
        assertOid("ifDescr.2", table.getValueOrOid(addrRow, "IfDescr", false, adapter));
        // Interface maps to the entry OID, and IpAddress rows have four index parts, matching the
        // four numbers of 10.0.0.1.
        assertEquals("ifEntry", table.getBeanMapping("Interface").getOid());
        assertEquals(4, table.getBeanMapping("IpAddress").getNumberOfIndexes());

        // values without a request
        ValueOrOid address = table.getValueOrOid(addrRow, "Address", false, adapter);
        assertEquals(ValueOrOid.VALUE, address.getType());
        assertEquals("10.0.0.1", address.getValue());
        // System's IpAddress resolves to the RID id, the same string the proxy's getIp returns.
        assertEquals(RID.getId(), table.get(system, "IpAddress", false, adapter));

        // With the flag true, an unmapped attribute and an unknown bean class both give null.
        assertNull(table.getValueOrOid(system, "NoSuchAttribute", true, adapter));
        assertNull(table.getValueOrOid(new MOID("NoSuchBean", "x", RID), "SysDescr", true, adapter));
    }

    @Test
    public void signatureEntrySortsLastAndMatchesAnyDevice() {
        // The MIB_II signature entry lists its MIBs for "any" in order, SNMPv2-SMI then
        // RFC1213-MIB; HoldOffTime is held as the string "20000"; and it has two signatures.
        SnmpConfigEntry mib2 = (SnmpConfigEntry) mib2("snmpsig");
        assertEquals(Arrays.asList("SNMPv2-SMI", "RFC1213-MIB"), new ArrayList(mib2.getMibs("any")));
        assertEquals("20000", mib2.get("HoldOffTime"));
        assertEquals(2, mib2.getSignatures().size());

        // a type with a specific signature is tried first, though its id sorts after MIB_II
        SnmpConfigEntry specific = new SnmpConfigEntry();
        specific.setId("ZZZ");
        specific.addSignature(Collections.singletonMap("1.3.6.1.2.1.1.2.0", "1.3.6.1.4.1.99999.1"));
        // first() and last() show that configEntryComparator ranks ZZZ, with its one signature,
        // ahead of MIB_II, even though the ids sort the other way alphabetically.
        TreeSet<SnmpConfigEntry> order = new TreeSet<SnmpConfigEntry>(SnmpEqLoader.configEntryComparator);
        order.add(mib2);
        order.add(specific);
        assertSame(specific, order.first());
        assertSame(mib2, order.last());

        // any device that answers sysObjectID is detected as MIB_II
        SnmpEqLoader loader = new SnmpEqLoader(new SnmpProperties("10.0.0.5", "public"), RID);
        SnmpAdapter other = device(Collections.<String, Object>singletonMap(
                "1.3.6.1.2.1.1.2", "1.3.6.1.4.1.9.1.1"));
        // assertSame shows detection returns the very entry instance the config container holds,
        // not a copy.
        assertSame(mib2, loader.detectType(other));
        // a device that does not answer is of no type
        assertNull(loader.detectType(device(null)));
    }

    @Test
    public void trapsMapToConfiguredAlarms() {
        // The MIB_II traps container, cast to TrapMapper, turns Trap objects into notifications
        // for RID.
        TrapMapper mapper = (TrapMapper) mib2("traps");

        // Generic linkDown with one binding ifIndex.3 = 3. It maps to alarm 1.2.2 with major
        // severity, and the source row ifEntry:3 matches the bound instance and value 3.
        Trap linkDown = new Trap(SnmpConstants.LINK_DOWN, 0, RID.getId(), RID.getId(),
                new String[] {"1.3.6.1.2.1.2.2.1.1.3"}, new Object[] {Integer.valueOf(3)},
                new Date(), 162, null);
        linkDown.setEnterprise("1.3.6.1.4.1.8072.3.2.10");
        AlarmNotification alarm = (AlarmNotification) mapper.mapTrap(linkDown, RID);
        assertEquals("1.2.2", alarm.getAlarmId());
        assertEquals(Severity.SEVERITY_MAJOR, alarm.getSeverity());
        assertEquals(new MOID("Interface", "ifEntry:3", RID), alarm.getSource());

        // egpNeighborLoss (generic 5) is not mapped: default alarm id and point
        Trap unmapped = new Trap(5, 0, RID.getId(), RID.getId(), null, null, new Date(), 162, null);
        unmapped.setEnterprise("1.3.6.1.6.3.1.1.5");
        AlarmNotification other = (AlarmNotification) mapper.mapTrap(unmapped, RID);
        // Even unmapped, generic 5 still yields an AlarmNotification, using alarm id 1.1.1 and
        // System:system as the source point.
        assertEquals("1.1.1", other.getAlarmId());
        assertEquals(new MOID("System", "system", RID), other.getSource());
    }

    /** An EXAMPLE_NODE enterprise-specific trap of the specific type with exTrapCode code. */
    private static Notification exampleTrap(int specific, int code, int severity) {
        // Fetched directly, not through mib2, so a missing EXAMPLE_NODE container shows up as a
        // NullPointerException at mapTrap.
        TrapMapper mapper = (TrapMapper) ConfigManager.Default.lookup().getTypeManager("traps")
            .getContainer("EXAMPLE_NODE", true);
        // Prefix of the three bound variables: .1 is 7, .2 is the code and .3 the severity, in
        // that order.
        String v = "1.3.6.1.4.1.99999.3.";
        Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, specific, RID.getId(), RID.getId(),
                new String[] {v + "1", v + "2", v + "3"},
                new Object[] {Integer.valueOf(7), Integer.valueOf(code), Integer.valueOf(severity)},
                new Date(), 162, null);
        // The enterprise together with ENTERPRISESPECIFIC and the specific type decides which
        // configured mapping applies.
        trap.setEnterprise("1.3.6.1.4.1.99999");
        return mapper.mapTrap(trap, RID);
    }

    @Test
    public void specificTypeAndDataDecideTheNotificationKind() {
        // an event trap (3) whose code the data lists as an alarm is an alarm
        AlarmNotification alarm = (AlarmNotification) exampleTrap(3, 104, 5);
        // Specific type 3 with code 104 gives alarm id 99.1.4.
        assertEquals("99.1.4", alarm.getAlarmId());
        // the severity variable wins over the data's (warning): 5 is critical, 1 cleared
        assertEquals(Severity.SEVERITY_CRITICAL, alarm.getSeverity());
        // Severity value 1 on specific type 2 with code 101 maps to CLEARED.
        assertEquals(Severity.SEVERITY_CLEARED, ((AlarmNotification) exampleTrap(2, 101, 1)).getSeverity());
        // a device status trap (4) is an event even for an alarm code; unmapped gets the default id
        Notification status = exampleTrap(4, 101, 4);
        // Specific type 4 gives an NT_EVENT even though code 101 is an alarm code under type 2.
        assertEquals(Notification.NT_EVENT, status.getTypeId());
        // The event id is checked through toString, which must contain eventId=2.1.1.
        assertTrue(status.toString(), status.toString().contains("eventId=2.1.1"));
    }

    @Test
    public void badOrMissingFileGivesNoContainerAndIsLogged() {
        // A separate manager rooted at a path relative to the working directory. Its four kinds
        // are registered with loader and container classes, so this test leaves the default
        // manager untouched.
        ConfigManager mgr = new ConfigManager("../src/test/resources/config/");
        mgr.register("snmp", SnmpMappingLoader.class, SnmpMappingTable.class);
        mgr.register("snmpsig", SnmpSignatureLoader.class, SnmpConfigEntry.class);
        mgr.register("traps", SnmpTrapLoader.class, SnmpTrapMapperImpl.class);
        mgr.register("trapcfg", SnmpTrapDataLoader.class, SnmpTrapMapperData.class);

        // Collects the rendered text of events at ERROR or above; lower levels are ignored.
        final List<String> errors = new ArrayList<String>();
        // No layout is needed, since append reads the already rendered message.
        AppenderSkeleton capture = new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                if (e.getLevel().isGreaterOrEqual(Level.ERROR)) {
                    errors.add(e.getRenderedMessage());
                }
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        // Only events from the logger named for ConfigTypeManager reach the appender.
        Logger log = Logger.getLogger(ConfigTypeManager.class);
        log.addAppender(capture);
        // The finally block removes the appender, so logging from later tests never lands in this
        // list.
        try {
            for (String kind : new String[] {"snmp", "snmpsig", "traps", "trapcfg"}) {
                // Cleared for each kind, so the file-name check sees only that kind's messages.
                errors.clear();
                assertNull(kind, mgr.getContainer(kind, "BAD", true));
                // The expected name follows <id>.<kind>.xml, for example BAD.traps.xml for kind
                // traps.
                assertTrue(kind + ": " + errors, errors.toString().contains("BAD." + kind + ".xml"));
            }
            errors.clear();
            // An id with no file gives null as well, and its error names NOSUCH.snmp.xml.
            assertNull(mgr.getContainer("snmp", "NOSUCH", true));
            assertTrue(errors.toString(), errors.toString().contains("NOSUCH.snmp.xml"));
        } finally {
            log.removeAppender(capture);
        }
    }
}
