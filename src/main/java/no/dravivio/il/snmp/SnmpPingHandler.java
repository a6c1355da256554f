package no.dravivio.il.snmp;

import no.dravivio.common.netw.PingHandler;

import org.apache.log4j.Category;

/**
 * Sends out SNMP-pings to devices (equipments etc)
 * to check if the device is still connected.
 */
public class SnmpPingHandler extends PingHandler implements Runnable {

    /**
     * Create a new ping handler.
     */
    public SnmpPingHandler() {
        // The logger and dispatcher thread are fields inherited from PingHandler.
        cat = Category.getInstance("il.snmp.PingHandler");

        reportDispatcher = new Thread(this, "PingReportDispatcher");
        // As a daemon thread the dispatcher does not keep the JVM alive.
        reportDispatcher.setDaemon(true);
        reportDispatcher.start();
    }

    /**
     * Schedules an SNMP pinger to run immediately and adds it as a device.
     *
     * @param device A device
     */
    public synchronized void scheduleImmediate(NEPinger device) {
        device.cancel();
        pingDeviceTimer.schedule(device, 0L);
        addDevice(device);
    }

    /**
     * Clean up the handler and exit this
     */
    public synchronized void dispose() {
        pingDeviceTimer.cancel();
        // The flag is cleared before notifying so a woken dispatcher sees that it must stop.
        dispatcherRunning = false;
        synchronized (reportLock) {
            reportLock.notifyAll();
        }
    }

    /**
     * Clean up the handler and exit this.
     */
    public void cleanUp() {
        dispose();
    }
}
