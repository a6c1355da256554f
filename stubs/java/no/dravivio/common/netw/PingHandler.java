/** Stand-in for the host platform's ping handler: runs ping devices, dispatches their reports. */
package no.dravivio.common.netw;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * Runs each added PingDevice on pingDeviceTimer every device interval, and hands the reports
 * given to addReport to their devices on a dispatcher thread. Subclasses create and start the
 * dispatcher thread (reportDispatcher) over this object's run().
 */
public abstract class PingHandler implements Runnable {

    /** Logger; subclasses may replace it. */
    protected Category cat = Category.getInstance("common.netw.PingHandler");

    /** The timer that runs the devices. */
    protected Timer pingDeviceTimer = new Timer("PingDeviceTimer", true);

    /** The thread running run(), set by subclasses. */
    protected Thread reportDispatcher;

    /** The dispatcher loops while this is true. */
    protected volatile boolean dispatcherRunning = true;

    /** Guards the report queue; notified when a report arrives or on stop. */
    protected final Object reportLock = new Object();

    private final LinkedList<PingReport> reports = new LinkedList<PingReport>();

    /** The timer task running each added device. */
    private final Map<PingDevice, TimerTask> scheduled = new HashMap<PingDevice, TimerTask>();

    /**
     * Adds a device and runs it now and then every device interval (once if the interval is not
     * positive). Adding a device already added does nothing.
     */
    public synchronized void addDevice(final PingDevice device) {
        if (scheduled.containsKey(device)) {
            return;
        }
        device.setPingHandler(this);
        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    device.run();
                } catch (Throwable t) {
                    cat.error("Ping device failed: " + device, t);
                }
            }
        };
        scheduled.put(device, task);
        long interval = device.getInterval();
        if (interval > 0) {
            pingDeviceTimer.schedule(task, 0L, interval);
        } else {
            pingDeviceTimer.schedule(task, 0L);
        }
    }

    /** Stops running the device. */
    public synchronized void removeDevice(PingDevice device) {
        TimerTask task = scheduled.remove(device);
        if (task != null) {
            task.cancel();
        }
    }

    /** Queues a report for the dispatcher. */
    public void addReport(PingReport report) {
        synchronized (reportLock) {
            reports.addLast(report);
            reportLock.notifyAll();
        }
    }

    /**
     * The dispatcher: hands each queued report to its device's handlePingReport until
     * dispatcherRunning is cleared.
     */
    public void run() {
        while (dispatcherRunning) {
            PingReport report;
            synchronized (reportLock) {
                while (dispatcherRunning && reports.isEmpty()) {
                    try {
                        reportLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!dispatcherRunning) {
                    return;
                }
                report = reports.removeFirst();
            }
            try {
                PingDevice device = report.getPingDevice();
                if (device != null) {
                    device.handlePingReport(report);
                }
            } catch (Throwable t) {
                cat.error("Handling ping report failed: " + report, t);
            }
        }
    }
}
