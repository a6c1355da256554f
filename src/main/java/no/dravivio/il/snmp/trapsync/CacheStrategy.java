/*
 * Mapping strategy that answers attribute reads with an iterator over the trap cache of the
 * resource named in the MOID. getOID and set always throw UnsupportedOperationException.
 */
package no.dravivio.il.snmp.trapsync;

import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.AbstractMappingStrategy;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

public class CacheStrategy
        extends AbstractMappingStrategy {
    static Category cat = Category.getInstance("snmp.trapsync.CacheStrategy");

    public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
        // the mapping of attributes other than get is not implemented
        throw new UnsupportedOperationException("Method getOID() not " + " implemented.");
        }

    /**
     * Every entry maps the attribute to this strategy; the mbean name and fields are only written
     * to the debug log.
     */
    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        if (cat.isDebugEnabled()) {
            cat.debug("createEntry: " + mbean + ", " + attribute + ", " + fields);
            }

        return new MappingEntry(attribute, this);
        }

    /**
     * The attribute, entry and adapter are ignored; the result depends only on the MOID's resource
     * id, which is looked up in the shared TrapCacheCollection.
     */
    public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
        if (cat.isDebugEnabled()) {
            cat.debug("get: " + moid + ", " + attribute + ", " + entry);
            }

        RID rid = moid.getResourceId();

        return TrapCacheCollection.getInstance().getIterator(rid);
        }

    public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError, Object context) throws AttributeOperationException {
        // the mapping of attributes other than get is not implemented
        throw new UnsupportedOperationException("Method set() not " + " implemented.");
        }

    }
