/*
 * Tests where SnmpProperties gets its port, request limit, trap port and equipment id: its own
 * values, instance defaults, a SnmpConfigEntry or constants.
 */
package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

/** Where SnmpProperties finds a value and the equipment type. */
public class SnmpPropertiesTest {

    /**
     * Builds an entry with Port 1161 and a request limit of 4, so a result of 1161 or 4 shows that
     * the entry was consulted.
     */
    private static SnmpConfigEntry entry(String type) {
        SnmpConfigEntry e = new SnmpConfigEntry();
        e.setType(type);
        e.add("Port", Integer.valueOf(1161));
        e.add("MaxConcurrentSnmpRequests", Integer.valueOf(4));
        return e;
    }

    @Test
    public void configEntryIsAskedOnlyWhenInstanceDefaultsExist() {
        SnmpProperties plain = new SnmpProperties("10.0.0.1", "public");
        plain.setSnmpConfigEntry(entry("T"));
        // With no instance defaults the entry's 1161 is not used, so the constant port comes back
        // and the request limit is -1.
        assertEquals(SnmpConstants.DEFAULT_PORT, plain.getPort());
        assertEquals(-1, plain.getMaxSnmpRequests());

        Properties def = new Properties();
        def.put("Port", Integer.valueOf(2161));
        SnmpProperties p = new SnmpProperties("10.0.0.1", "public", def);
        p.setSnmpConfigEntry(entry("T"));
        // The defaults' 2161 wins over the entry's 1161, the limit 4 comes from the entry because
        // the defaults lack it, and the trap port, which neither has, falls to the constant.
        assertEquals(2161, p.getPort());
        assertEquals(4, p.getMaxSnmpRequests());
        assertEquals(SnmpConstants.DEFAULT_TRAPPORT, p.getTrapPort());
        // A value put on the properties themselves overrides the default of 2161.
        p.put("Port", Integer.valueOf(3161));
        assertEquals(3161, p.getPort());
    }

    @Test
    public void eqIdFallsBackToConfigEntryType() {
        SnmpProperties p = new SnmpProperties("10.0.0.1", "public");
        assertNull(p.getEqId());
        p.setEqId("OLD");
        // Setting an entry with a type drops the stored id, so the entry decides from then on.
        p.setSnmpConfigEntry(entry("MIB_II"));
        assertEquals("MIB_II", p.getEqId());
        // An id set after the entry wins over the entry's type again.
        p.setEqId("FIXED");
        assertEquals("FIXED", p.getEqId());
    }
}
