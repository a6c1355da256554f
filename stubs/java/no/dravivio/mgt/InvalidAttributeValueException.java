/** Stand-in for the host platform's exception: a value is not valid for an attribute. */
package no.dravivio.mgt;

/**
 * Thrown when a value is not valid for an attribute.
 */
public class InvalidAttributeValueException extends RuntimeException {
}
