/** Stand-in for the host platform's register of named thread pools. */
package no.dravivio.common.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one AxxThreadPool per name, created on first use.
 */
public final class AxxThreadPoolFactory {

    private static final Map<String, AxxThreadPool> pools = new HashMap<String, AxxThreadPool>();

    private AxxThreadPoolFactory() {
    }

    /** Returns the pool of that name. */
    public static synchronized AxxThreadPool get(String name) {
        AxxThreadPool pool = pools.get(name);
        if (pool == null) {
            pool = new AxxThreadPool(name);
            pools.put(name, pool);
        }
        return pool;
    }
}
