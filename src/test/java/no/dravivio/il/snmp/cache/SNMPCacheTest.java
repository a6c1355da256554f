/*
 * Tests SNMPCache, built from a MIB_II container as SNMPCache.setConfig reads it. ifEntry entries
 * get a TTL of 3600 and drop ifInOctets, system entries get a TTL of 0, and the "at" entries get
 * 60. The tests cover TTL and uncached attributes, expiry and hit ratio, exact and compacted id
 * matching, table filters that answer only once marked complete, and CachedSNMPIterator adding
 * table rows to the cache.
 */
package no.dravivio.il.snmp.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.cache.AxxCacheEntry;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.il.snmp.SnmpTable;

import org.junit.Before;
import org.junit.Test;

/** Entry matching, expiry and filters of SNMPCache, configured as SNMPCache.setConfig reads it. */
public class SNMPCacheTest {

    private SNMPCache cache;

    @Before
    public void createCache() {
        // Per-OID settings: CCC_ENTRY_TTL is the time to live, and an attribute mapped to
        // "UNCACHED" is kept out of cached values.
        Map ifEntry = new HashMap();
        ifEntry.put("CCC_ENTRY_TTL", "3600");
        ifEntry.put("ifInOctets", "UNCACHED");
        Map system = new HashMap();
        system.put("CCC_ENTRY_TTL", "0");
        Map settings = new HashMap();
        settings.put("CACHE_EQ_ID", "MIB_II");
        settings.put("ifEntry", ifEntry);
        settings.put("system", system);
        ConfigContainerImpl config = new ConfigContainerImpl();
        config.setId("MIB_II");
        config.add("MIB_II", settings);
        cache = new SNMPCache("MIB_II", config);
    }

    /**
     * The filter OID is the part before the first dot, so "ifEntry.5" gives "ifEntry". The method
     * returns the entry as the cache holds it, with a TTL added and uncached values removed.
     */
    private AxxCacheEntry add(String filterString, String id) {
        Map values = new HashMap();
        values.put("ifDescr", "eth0");
        values.put("ifInOctets", Long.valueOf(5));
        String oid = filterString.indexOf('.') < 0 ? filterString
                : filterString.substring(0, filterString.indexOf('.'));
        cache.addEntry(new SNMPCacheFilter(oid, filterString, null), new AxxCacheEntry(id, values));
        return cache.findMatchingEntry(id);
    }

    private static Set ids(Iterator i) {
        Set ids = new HashSet();
        while (i.hasNext()) {
            ids.add(i.next());
        }
        return ids;
    }

    @Test
    public void configuredOidGetsItsTtlAndLosesUncachedAttributes() {
        AxxCacheEntry row = add("ifEntry", "ifEntry.3");
        assertEquals(Long.valueOf(3600), row.getValues().get(AxxCacheEntry.TIME_TO_LIVE));
        assertFalse(row.getValues().containsKey("ifInOctets"));
        assertEquals("eth0", row.getValues().get("ifDescr"));
        assertTrue(cache.getUncachableAttributes("ifEntry.3").contains("ifInOctets"));
        // "at" has no settings, so it gets a TTL of 60.
        assertEquals(Long.valueOf(60), add("at", "at.1").getValues().get(AxxCacheEntry.TIME_TO_LIVE));
    }

    @Test
    public void expiredOrInvalidEntryIsRemovedAndCountsAsMiss() {
        add("system", "system.1");
        // With a TTL of 0 the entry has expired at once. The lookup removes it, counts a miss, and
        // leaves the cache empty.
        assertNull(cache.getCachedEntry("system.1"));
        assertFalse(cache.getEntries().containsKey("system.1"));
        assertEquals(0, cache.getCacheSize());
        AxxCacheEntry row = add("ifEntry", "ifEntry.3");
        assertSame(row, cache.getCachedEntry("ifEntry.3"));
        // One miss and one hit give 0.5. The miss after invalidate makes it 1 hit in 3.
        assertEquals(0.5, cache.hitRatio(), 0.0);
        cache.invalidate("ifEntry.3");
        assertNull(cache.getCachedEntry("ifEntry.3"));
        assertEquals(1.0 / 3, cache.hitRatio(), 1e-9);
    }

    @Test
    public void matchingEntryIsExactOrExpandsCompactedId() {
        // Compacted id. The test expects "1.2.3" to find it, while "1.1.3" matches neither entry.
        AxxCacheEntry compact = add("x", "1.0203");
        AxxCacheEntry exact = add("x", "1.103");
        assertSame(exact, cache.findMatchingEntry("1.103"));
        assertSame(compact, cache.findMatchingEntry("1.2.3"));
        assertNull(cache.findMatchingEntry("1.1.3"));
    }

    @Test
    public void completeTableFilterCoversRowsUntilNarrowerAddition() {
        add("ifEntry", "ifEntry.3");
        add("ifEntry", "ifEntry.4");
        SNMPCacheFilter table = new SNMPCacheFilter("ifEntry", "ifEntry", null);
        // As the adapter does once it has read the whole table.
        cache.findMatchingFilters(table)[0].setCompleteness(true);
        assertEquals(new HashSet(Arrays.asList("ifEntry.3", "ifEntry.4")),
                ids(cache.getCachedEntries("ifEntry")));
        // Given a filter and a row id, only that row is returned.
        assertEquals(Collections.singleton("ifEntry.4"), ids(cache.getCachedEntries(table, "ifEntry.4")));
        // A row added under a narrower filter joins the table filter, which is then incomplete.
        add("ifEntry.5", "ifEntry.5");
        // Now incomplete, the table filter returns nothing for the table.
        assertEquals(0, cache.getCachedEntries("ifEntry").size());
        assertEquals(new HashSet(Arrays.asList("ifEntry.3", "ifEntry.4", "ifEntry.5")),
                ((Map) cache.getFilters().get(table)).keySet());
    }

    @Test
    public void rowLookupIsServedOnlyByACompleteTableFilterAndGetsItsOwnRow() {
        add("ifEntry", "ifEntry.3");
        add("ifEntry", "ifEntry.4");
        add("ipAddrEntry", "ipAddrEntry.1");
        // Until the adapter has read the whole table, its filter does not answer for a row.
        assertEquals(0, cache.getCachedEntries("ifEntry.3").size());
        cache.findMatchingFilters(new SNMPCacheFilter("ifEntry", "ifEntry", null))[0]
            .setCompleteness(true);
        assertEquals(Collections.singleton("ifEntry.3"), ids(cache.getCachedEntries("ifEntry.3")));
    }

    @Test
    public void iteratorAddsMissingRowsUnderTheirIdsWithTheirValues() {
        SNMPCacheFilter filter = new SNMPCacheFilter("ifEntry", "ifEntry", null);
        SnmpTable table = new SnmpTable(new String[] {"ifDescr", "ifType"});
        SnmpTable indexes = new SnmpTable(new String[] {"Index"});
        for (int row = 0; row < 3; row++) {
            table.setValueAt(row, 0, "eth" + row);
            table.setValueAt(row, 1, Integer.valueOf(6));
            indexes.setValueAt(row, 0, String.valueOf(row + 1));
        }
        table.setIndexTable(indexes);
        // next_n returns each row as its own one-row table, so the second holds "eth1".
        Object[] two = new CachedSNMPIterator(null, null, table).next_n(2);
        assertEquals("eth1", ((SnmpTable) two[1]).getValueAt(0, 0));
        // The outer iterator wraps the plain one and stores each row under the filter OID plus its
        // index. Row 2, with index "3", becomes ifEntry.3 with "eth2". Asking for 10 rows covers
        // all 3.
        new CachedSNMPIterator(cache, filter, new CachedSNMPIterator(null, null, table))
            .next_n_table(10);
        assertEquals("eth2", cache.findMatchingEntry("ifEntry.3").getValues().get("ifDescr"));

        // A listed id whose entry expired meanwhile gets an entry again.
        Iterator rows = cache.getCachedEntries("ifEntry");
        cache.invalidate("ifEntry.1");
        assertNull(cache.getCachedEntry("ifEntry.1"));
        // Reading the iterator is what adds ifEntry.1 again, so the next check must come after it.
        assertTrue(ids(rows).contains("ifEntry.1"));
        assertNotNull(cache.findMatchingEntry("ifEntry.1"));
    }
}
