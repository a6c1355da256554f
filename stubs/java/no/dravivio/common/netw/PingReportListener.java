/** Stand-in for the host platform's receiver of ping results. */
package no.dravivio.common.netw;

/**
 * Receives ping reports.
 */
public interface PingReportListener {

    /** Handles one report. */
    public void handlePingReport(PingReport report);
}
