/** Stand-in for the host platform's string helpers. */
package no.dravivio.common;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** Returns s with its first character in upper case; null and "" are returned as is. */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
