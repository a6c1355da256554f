/** Stand-in for the host platform's running statistics over a window of samples. */
package no.dravivio.common;

import java.util.LinkedList;

/**
 * Mean of the samples in a sliding window. The window is either a time span or a number of
 * samples: new Statistics(TIME_WINDOW, 300) keeps the last 5 minutes, new
 * Statistics(COUNT_WINDOW, 20) the last 20 samples.
 */
public class Statistics {

    /** Window type: the last size seconds. */
    public static final int TIME_WINDOW = 1;

    /** Window type: the last size samples. */
    public static final int COUNT_WINDOW = 2;

    private final int type;
    private final int size;
    /** Pairs of {time added (ms), value}, oldest first. */
    private final LinkedList<long[]> samples = new LinkedList<long[]>();

    /** Creates statistics with the given window type and size. */
    public Statistics(int type, int size) {
        if (type != TIME_WINDOW && type != COUNT_WINDOW) {
            throw new IllegalArgumentException("Unknown window type " + type);
        }
        this.type = type;
        this.size = size;
    }

    /** Adds a sample. */
    public synchronized void add(long value) {
        samples.addLast(new long[] {System.currentTimeMillis(), value});
        trim();
    }

    /** Removes all samples. */
    public synchronized void clear() {
        samples.clear();
    }

    /** Returns the number of samples in the window. */
    public synchronized int size() {
        trim();
        return samples.size();
    }

    /** Returns the mean of the samples in the window, 0 when there are none. */
    public synchronized double getMean() {
        trim();
        if (samples.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (long[] s : samples) {
            sum += s[1];
        }
        return sum / samples.size();
    }

    private void trim() {
        if (type == COUNT_WINDOW) {
            while (samples.size() > size) {
                samples.removeFirst();
            }
        } else {
            long oldest = System.currentTimeMillis() - size * 1000L;
            while (!samples.isEmpty() && samples.getFirst()[0] < oldest) {
                samples.removeFirst();
            }
        }
    }
}
