/** Stand-in for the host platform's query condition type. */
package no.dravivio.common.expr;

/**
 * A condition selecting managed objects in a query; implementations say how.
 */
public interface IWhere {
}
