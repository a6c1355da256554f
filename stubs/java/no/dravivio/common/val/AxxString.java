/** Stand-in for the host platform's wrapped string value. */
package no.dravivio.common.val;

/**
 * An attribute value holding a string; toString gives the string.
 */
public class AxxString extends AxxValue {

    /** Wraps s. */
    public AxxString(String s) {
        super(s);
    }
}
