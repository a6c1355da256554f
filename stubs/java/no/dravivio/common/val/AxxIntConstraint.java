/** Stand-in for the host platform's integer range constraint. */
package no.dravivio.common.val;

/**
 * A constraint on an integer value, such as the number of rows of a table.
 */
public class AxxIntConstraint {
}
