/** Stand-in for the host platform's where-clause for a managed resource's iterators. */
package no.dravivio.mgt;

import java.util.Iterator;

import no.dravivio.common.expr.IWhere;

import org.apache.commons.collections.Predicate;

/**
 * A where-clause: an index filter (such as "3" or "3.7", a prefix of the row index) and an
 * attribute value filter list, whose attributes a row must all have with equal values.
 */
public class ManagedResourceWhere implements IWhere {

    private final String indexFilter;
    private final AttributeList valueFilter;

    /**
     * Creates a where-clause. A null index filter is taken as "" (all rows); a null or empty value
     * filter accepts every row.
     */
    public ManagedResourceWhere(String indexFilter, AttributeList valueFilter) {
        this.indexFilter = indexFilter == null ? "" : indexFilter;
        this.valueFilter = valueFilter;
    }

    /**
     * Returns the index filter, "" for all rows.
     */
    public String getIndexFilter() {
        return indexFilter;
    }

    /**
     * Returns a predicate on a row's AttributeList that is true when every attribute of the value
     * filter is in the row with an equal value.
     */
    public Predicate createAVFLPredicate() {
        return new Predicate() {
            public boolean evaluate(Object input) {
                if (valueFilter == null) {
                    return true;
                }
                AttributeList row = (AttributeList) input;
                Iterator<Attribute> i = valueFilter.iterator();
                while (i.hasNext()) {
                    Attribute want = i.next();
                    Attribute have = row.getAttribute(want.getName());
                    if (have == null || !java.util.Objects.equals(want.getValue(), have.getValue())) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
