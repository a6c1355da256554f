/** Stand-in for the host platform's limiter of concurrent work threads of one kind. */
package no.dravivio.common.thread;

/**
 * Names a kind of work (such as "AlarmResync"), how many threads may do it at once and the
 * thread group they belong to, until stop().
 */
public class ThreadBlocker {

    private final String name;
    private final int width;
    private final ThreadGroup group;
    private volatile boolean stopped = false;

    /** Creates a limiter letting at most width threads of group do the named work at once. */
    public ThreadBlocker(String name, int width, ThreadGroup group) {
        this.name = name;
        this.width = width;
        this.group = group;
    }

    /** Stops the limiter. */
    public void stop() {
        stopped = true;
    }

    /** Name, width, group and state. */
    public String toString() {
        return "ThreadBlocker[" + name + ", width=" + width + ", group="
            + (group == null ? null : group.getName()) + ", stopped=" + stopped + "]";
    }
}
