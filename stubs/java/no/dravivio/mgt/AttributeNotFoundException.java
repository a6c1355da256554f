/** Stand-in for the host platform's exception: a managed object has no attribute of the given name. */
package no.dravivio.mgt;

/**
 * Thrown when a managed object has no attribute of the given name.
 */
public class AttributeNotFoundException extends RuntimeException {
}
