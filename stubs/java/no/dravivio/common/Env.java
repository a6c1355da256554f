/** Stand-in for the host platform's environment settings. */
package no.dravivio.common;

import no.dravivio.common.as.ApplicationRunner;

/**
 * Environment settings, read from the current profile (see ApplicationRunner).
 */
public class Env {

    private static final Env INSTANCE = new Env();

    private Env() {
    }

    /** Returns the environment. */
    public static Env getInstance() {
        return INSTANCE;
    }

    /** True if the setting is "true" (any case); false if it is anything else or missing. */
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(ApplicationRunner.getCurrentProfile().getProperty(name));
    }
}
