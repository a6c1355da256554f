/** Stand-in for the host platform's query loader: answers queries for the objects of a managed resource. */
package no.dravivio.mgt.query;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;

/**
 * Loads the managed objects a query asks for. A {@link LoaderManager} hands queries to its
 * loaders and to its default loader.
 */
public abstract class DefaultLoader {

    /**
     * Returns an iterator over the objects of the given class (in the given context, may be null)
     * that match where (null for all), with the named attributes; null if this loader does not
     * serve the class.
     */
    public abstract AxxIterator getIterator(String className, String context, IWhere where,
                                            String[] attNames);
}
