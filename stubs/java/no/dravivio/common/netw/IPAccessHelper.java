/** Stand-in for the host platform's helper that picks which of a device's addresses to use. */
package no.dravivio.common.netw;

/**
 * Follows the ping reports of a device's addresses and recommends one that answers.
 */
public interface IPAccessHelper extends PingReportListener {

    /** Returns the address to use now. */
    public String getRecommendedInterface();

    /** Stops the helper. */
    public void shutdown();
}
