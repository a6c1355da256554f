/** Stand-in for the host platform's pre-login check: run before a user logs in, may add messages to show. */
package no.dravivio.mgt.security;

import java.util.Collection;

import javax.security.auth.callback.Callback;

/**
 * A check the server runs before a login; problems are reported by adding callbacks (such as
 * {@link DialogTextOutputCallback}) to show to the user.
 */
public interface PreLoginCheck {

    /** Runs the check, adding a callback for each problem found. */
    void performPreLoginCheck(Collection<Callback> callbacks);
}
