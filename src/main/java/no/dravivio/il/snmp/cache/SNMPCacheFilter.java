package no.dravivio.il.snmp.cache;

import java.util.Arrays;

import no.dravivio.common.cache.AxxCacheFilter;

/**
 * Cache filter over SNMP OIDs. It selects the cache entries whose id is its filter string or
 * continues it, so the filter "ifEntry" selects "ifEntry.3" and "ifEntry.3.1" but not
 * "ifEntry2"; an object id such as "ifEntry:3" continues "ifEntry" too. Filters with the same OID,
 * filter string and attributes are equal.
 */
public class SNMPCacheFilter extends AxxCacheFilter {

    private String oid;
    private String filterString;
    private String[] attributes;

    /**
     * @param oid the table or entry OID the filter belongs to, such as "ifEntry"
     * @param filterString the id the selected entries start with, such as "ifEntry" or
     *        "ifEntry.3"
     * @param attributes the attributes selected, or null for all
     */
    public SNMPCacheFilter(String oid, String filterString, String[] attributes) {
        this.oid = oid;
        this.filterString = filterString;
        this.attributes = attributes;
    }

    /** Returns the table or entry OID of the filter. */
    public String getOID() {
        return oid;
    }

    /**
     * Returns 0 if both filters have the same filter string, above 0 if other's filter string
     * continues this one's (this filter selects all other selects and more), below 0 otherwise.
     */
    public int compareTo(AxxCacheFilter other) {
        if (!(other instanceof SNMPCacheFilter)) {
            return -1;
        }
        String otherString = ((SNMPCacheFilter) other).filterString;
        if (filterString.equals(otherString)) {
            return 0;
        }
        return isContinuation(filterString, otherString) ? 1 : -1;
    }

    /**
     * Tells whether oid equals fromOid or continues it after a '.' or ':'. For example, "ifEntry.3"
     * continues "ifEntry" and "ifEntry.3.1" continues "ifEntry.3", but "ifEntry.30" does not
     * continue "ifEntry.3".
     */
    public static boolean isContinuation(String fromOid, String oid) {
        if (fromOid == null || oid == null || !oid.startsWith(fromOid)) {
            return false;
        }
        if (oid.length() == fromOid.length()) {
            return true;
        }
        char c = oid.charAt(fromOid.length());
        return c == '.' || c == ':';
    }

    public boolean equals(Object o) {
        if (!(o instanceof SNMPCacheFilter)) {
            return false;
        }
        SNMPCacheFilter f = (SNMPCacheFilter) o;
        return equal(oid, f.oid) && equal(filterString, f.filterString)
                && Arrays.equals(attributes, f.attributes);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (oid == null ? 0 : oid.hashCode()) * 31
                + (filterString == null ? 0 : filterString.hashCode());
    }

    public String toString() {
        return "SNMPCacheFilter[" + oid + ", " + filterString + ", complete=" + isComplete() + "]";
    }
}
