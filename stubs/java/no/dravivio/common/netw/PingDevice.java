/** Stand-in for the host platform's pingable device: a timer task run by the PingHandler. */
package no.dravivio.common.netw;

import java.util.TimerTask;

/**
 * A device the PingHandler pings every getInterval() ms by running it. The device sends its
 * reports to its handler, whose dispatcher hands each back to the device's handlePingReport.
 */
public abstract class PingDevice extends TimerTask implements PingReportListener {

    /** Time between pings in ms. */
    public abstract long getInterval();

    /** Sets the handler that runs this device and dispatches its reports. */
    public abstract void setPingHandler(PingHandler handler);
}
