/** Stand-in for the host platform's logger: a thin front to log4j. */
package no.dravivio.common;

/**
 * Platform logger; every call goes to the log4j logger of the same name.
 */
public class Logger {

    /** Name of the logger handed out by getLogger(). */
    public static final String DEFAULT_NAME = "no.dravivio";

    private final org.apache.log4j.Logger log;

    private Logger(String name) {
        log = org.apache.log4j.Logger.getLogger(name);
    }

    /** Returns the platform's default logger. */
    public static Logger getLogger() {
        return getLogger(DEFAULT_NAME);
    }

    /** Returns the logger of the given name. */
    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /** True if debug messages are logged. */
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /** Logs at debug level. */
    public void debug(Object message) {
        log.debug(message);
    }

    /** Logs at warn level. */
    public void warn(Object message) {
        log.warn(message);
    }

    /** Logs at error level. */
    public void error(Object message) {
        log.error(message);
    }

    /** Logs at error level with a throwable. */
    public void error(Object message, Throwable t) {
        log.error(message, t);
    }

    /** Logs at fatal level. */
    public void fatal(Object message) {
        log.fatal(message);
    }
}
