package no.dravivio.il.snmp;

/**
 * Tells that the connection to a network element was lost or came back, or that the element
 * rebooted.
 */
public class ConnectionMgtEvent {

    /** The element can no longer be reached. */
    public static final int CONNECTION_LOST = 1;
    /** The element can be reached again. */
    public static final int CONNECTION_OK = 2;
    /** The element has rebooted. */
    public static final int REBOOT = 3;

    private final String ip;
    private final int type;
    private final long internalTime;

    /**
     * Creates an event stamped with the current time. The element's sysUpTime is not known here
     * and is 0.
     *
     * @param ip   the address the event concerns
     * @param type CONNECTION_LOST, CONNECTION_OK or REBOOT
     */
    public ConnectionMgtEvent(String ip, int type) {
        this.ip = ip;
        this.type = type;
        this.internalTime = System.currentTimeMillis();
    }

    public String getIp() {
        return ip;
    }

    /** Returns CONNECTION_LOST, CONNECTION_OK or REBOOT. */
    public int getType() {
        return type;
    }

    /** Returns the local time (ms) the event was made. */
    public long getInternalTime() {
        return internalTime;
    }

    /** Returns the element's sysUpTime (1/100 s) at the event: 0, as it is not known here. */
    public long getSysUpTime() {
        return 0;
    }

    /** True for a reboot event. */
    public boolean isRebootRelated() {
        return type == REBOOT;
    }

    public String toString() {
        String t = type == CONNECTION_LOST ? "CONNECTION_LOST"
                 : type == CONNECTION_OK ? "CONNECTION_OK"
                 : type == REBOOT ? "REBOOT" : String.valueOf(type);
        return "ConnectionMgtEvent[" + t + ", ip=" + ip + ", time=" + internalTime + "]";
    }
}
