package no.dravivio.il.snmp;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.query.DefaultLoader;

/**
 * The default query loader of an SnmpResource: answers a query for a class from the resource's
 * SNMP mapping (see SnmpResource.getIterator).
 */
public class SnmpDefaultLoader extends DefaultLoader {

    private final SnmpResource resource;

    /**
     * @param resource the resource whose objects are loaded
     */
    public SnmpDefaultLoader(SnmpResource resource) {
        this.resource = resource;
    }

    /**
     * Returns the objects of className in context that match where, with the attributes attNames
     * read through the resource's mapping table.
     */
    public AxxIterator getIterator(String className, String context, IWhere where,
                                   String[] attNames) {
        return resource.getIterator(className, context, where, attNames);
    }
}
