/** Stand-in for the host platform's pre-login check: run before a user logs in, may add messages to show. */
package no.dravivio.mgt.security;

/**
 * A check the server runs before a login; problems are reported by adding callbacks (such as
 * {@link DialogTextOutputCallback}) to show to the user.
 */
public interface PreLoginCheck {
}
