/** Stand-in for the host platform's ping result. */
package no.dravivio.common.netw;

/**
 * Result of one ping of a device, handed from the PingHandler's dispatcher to the device that
 * made it.
 */
public interface PingReport {

    /** The IP address that was pinged. */
    public String getIp();

    /** True if the device answered. */
    public boolean isConnected();

    /** The device's up time from the answer (hundredths of a second), or -1. */
    public long getSysUpTime();

    /** Local time (ms) when the answer came, or -1. */
    public long getInternalTime();

    /** The id of the request this report belongs to. */
    public Object getReqId();

    /** Sets the id of the request this report belongs to. */
    public void setReqId(Object reqId);

    /** The device that made the ping. */
    public PingDevice getPingDevice();
}
