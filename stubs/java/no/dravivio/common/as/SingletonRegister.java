/** Stand-in for the host platform's register of process-wide singletons. */
package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the process's singletons (such as ping handlers) referenced for the process's life.
 */
public class SingletonRegister {

    private static final SingletonRegister INSTANCE = new SingletonRegister();

    private final List<Object> singletons = new ArrayList<Object>();

    private SingletonRegister() {
    }

    /** Returns the register. */
    public static SingletonRegister getInstance() {
        return INSTANCE;
    }

    /** Adds a singleton. */
    public synchronized void add(Object singleton) {
        singletons.add(singleton);
    }
}
