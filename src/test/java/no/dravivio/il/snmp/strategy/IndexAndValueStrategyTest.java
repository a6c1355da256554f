/*
 * Tests how IndexStrategy builds OIDs and ValueStrategy builds values from a bean's row index.
 * fields() builds the nested Hashtable that createEntry reads. bean() makes a MOID of "Port" with
 * the given object id. adapter() supplies a proxy SnmpAdapter backed by a map. Each test first
 * gets an entry from createEntry, then passes it with a bean to getOID or get and checks the
 * result.
 */
package no.dravivio.il.snmp.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

import org.junit.Test;

/** OIDs built by IndexStrategy and values built by ValueStrategy from a bean's row index. */
public class IndexAndValueStrategyTest {

    /** Field map as a config loader hands it over: tag name to its attributes. */
    private static Map fields(String... tagKeyValue) {
        Hashtable fields = new Hashtable();
        // Arguments are read in triples (tag, key, value), so a count that is not a multiple of
        // three runs past the array. For example, fields("snmpOID", "value", "ifDescr") gives
        // {snmpOID={value=ifDescr}}.
        for (int i = 0; i < tagKeyValue.length; i += 3) {
            // A tag name that repeats reuses its inner map, so the later triples add keys to the
            // same tag.
            Hashtable tag = (Hashtable) fields.get(tagKeyValue[i]);
            if (tag == null) {
                fields.put(tagKeyValue[i], tag = new Hashtable());
            }
            tag.put(tagKeyValue[i + 1], tagKeyValue[i + 2]);
        }
        return fields;
    }

    private static MOID bean(String objectId) {
        return new MOID("Port", objectId, null);
    }

    /** An adapter that only answers getAttribute(oid, supress, conn) from a map. */
    private static SnmpAdapter adapter(final Map values) {
        return (SnmpAdapter) Proxy.newProxyInstance(SnmpAdapter.class.getClassLoader(),
                new Class[] {SnmpAdapter.class}, (proxy, method, args) -> {
                    // Only the three-argument getAttribute is answered, looked up by its first
                    // argument, the OID. An OID missing from the map gives null.
                    if (method.getName().equals("getAttribute") && args.length == 3) {
                        return values.get(args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    public void indexOidIsBaseDotObjectIdWithoutClassName() {
        IndexStrategy s = new IndexStrategy();
        MappingEntry e = s.createEntry("Port", "descr", fields("snmpOID", "value", "ifDescr"));
        // The class prefix "Port:" is dropped from the object id, a bare id is appended as it is,
        // and a null id leaves the base OID alone.
        assertEquals("ifDescr.4", s.getOID(bean("Port:4"), "descr", e, false, null));
        assertEquals("ifDescr.4", s.getOID(bean("4"), "descr", e, false, null));
        assertEquals("ifDescr", s.getOID(bean(null), "descr", e, false, null));
        // Without an snmpOID tag no entry is made, even when an oidFormat is given.
        assertNull(s.createEntry("Port", "descr", fields("oidFormat", "value", "{0}")));
    }

    @Test
    public void indexOidIsRewrittenByOidFormat() {
        IndexStrategy s = new IndexStrategy();
        MappingEntry e = s.createEntry("Port", "x", fields("snmpOID", "value", "t",
                "oidFormat", "value", "{1}.{0}"));
        // The index 3.97 splits on dots into part 0 = 3 and part 1 = 97, so "{1}.{0}" gives
        // t.97.3.
        assertEquals("t.97.3", s.getOID(bean("Port:3.97"), "x", e, false, null));
        e = s.createEntry("Port", "x", fields("snmpOID", "value", "t",
                "oidFormat", "value", "1.{0-1}"));
        // "{0-1}" takes parts 0 through 1 together ("3.97"), after the literal "1.".
        assertEquals("t.1.3.97", s.getOID(bean("Port:3.97"), "x", e, false, null));
    }

    @Test
    public void oidFormatPartReadsValueFromAgent() {
        Map agent = new Hashtable();
        agent.put("ifName.3", "AB");
        agent.put("ifName.4", Integer.valueOf(7));
        IndexStrategy s = new IndexStrategy();
        // A name in braces is read from the agent at name.index, so Port:3 asks for ifName.3.
        MappingEntry e = s.createEntry("Port", "x", fields("snmpOID", "value", "t",
                "oidFormat", "value", "{ifName}"));
        // A String value becomes its bytes joined with dots, other values are appended as is.
        assertEquals("t.65.66", s.getOID(bean("Port:3"), "x", e, false, adapter(agent)));
        assertEquals("t.7", s.getOID(bean("Port:4"), "x", e, false, adapter(agent)));
    }

    @Test
    public void valueIsBuiltFromIndexWithStringConstructor() {
        ValueStrategy s = new ValueStrategy();
        MappingEntry e = s.createEntry("T", "v", fields("oidFormat", "value", "{1}",
                "className", "value", "java.lang.Integer"));
        // "{1}" picks 97 from 3.97, and the Integer(String) constructor turns it into the value.
        assertEquals(Integer.valueOf(97), s.get(bean("T:3.97"), "v", e, false, null));
        // A malformed format still gives an entry, which uses the index unchanged.
        e = s.createEntry("T", "v", fields("oidFormat", "value", "{1",
                "className", "value", "java.lang.String"));
        assertEquals("3.97", s.get(bean("T:3.97"), "v", e, false, null));
    }

    @Test
    public void valueEntryNeedsFormatAndClassWithStringConstructor() throws Exception {
        ValueStrategy s = new ValueStrategy();
        // An entry needs both oidFormat and className. java.lang.Object has no String constructor,
        // so it gives null as well.
        assertNull(s.createEntry("T", "v", fields("className", "value", "java.lang.String")));
        assertNull(s.createEntry("T", "v", fields("oidFormat", "value", "{0}")));
        assertNull(s.createEntry("T", "v", fields("oidFormat", "value", "{0}",
                "className", "value", "java.lang.Object")));
        MappingEntry e = s.createEntry("T", "v", fields("oidFormat", "value", "{0}",
                "className", "value", "java.lang.String"));
        // set must throw AttributeOperationException; fail is reached only if set returns
        // normally.
        try {
            s.set(bean("T:3"), "v", e, null, "x", false, null);
            fail("set must not be supported");
        } catch (AttributeOperationException expected) {
        }
    }
}
