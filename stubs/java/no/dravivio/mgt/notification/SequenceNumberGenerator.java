/** Stand-in for the host platform's notification sequence number generator (one per process). */
package no.dravivio.mgt.notification;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out increasing notification sequence numbers, starting at 1.
 */
public class SequenceNumberGenerator {

    private static final SequenceNumberGenerator INSTANCE = new SequenceNumberGenerator();

    private final AtomicLong last = new AtomicLong();

    /** Returns the shared generator. */
    public static SequenceNumberGenerator getInstance() {
        return INSTANCE;
    }

    /** Returns the next sequence number. */
    public long getSequnceNumber() {
        return last.incrementAndGet();
    }
}
