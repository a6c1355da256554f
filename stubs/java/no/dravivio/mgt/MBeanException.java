/** Stand-in for the host platform's exception: a managed bean failed while serving a request. */
package no.dravivio.mgt;

/**
 * Thrown when a managed bean fails while serving a request; the cause is the bean's exception.
 */
public class MBeanException extends RuntimeException {

    /**
     * Creates the exception with a message and the bean's exception as cause.
     */
    public MBeanException(String message, Throwable cause) {
        super(message, cause);
    }
}
