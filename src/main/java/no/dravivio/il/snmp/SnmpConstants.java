package no.dravivio.il.snmp;

/**
 * Constants used for an SNMP session
 */
public class SnmpConstants {

    /** Coldstart and warmstart trap. Rebooting the managed device.*/
    public static final int COLD_START = 0;
    /** Warm start. The managed device resets. */
    public static final int WARM_START = 1;
    /** Link down. The link between the managed device is down. */
    public static final int LINK_DOWN = 2;
    /** Link up. The link between the managed device is up. */
    public static final int LINK_UP = 3;
    /** Authentication failure - wrong community. */
    public static final int AUTHENTICATION_FAILURE = 4;
    /** Enterprise specific trap. */
    public static final int ENTERPRISESPECIFIC = 6;

    /** Alarm raised. */
    public static final int TRAP_ALARM_RAISED = 1;
    /** Alarm cleared. */
    public static final int TRAP_ALARM_CLEARED = 2;
    /** AlarmEvent received. */
    public static final int TRAP_ALARM_EVENT = 3;
    /** Status data received. */
    public static final int TRAP_DEVICE_STATUS = 4;
    /** Device unreachable. */
    public static final int DEVICE_UNREACHABLE = -9999;
    /** Device is reached. */
    public static final int DEVICE_REACHED = -9998;
    /** Delay between pings to Cyberon. */
    public static final int PING_DEVICE_CONNECTION_DELAY = 30;

    /** Default SNMP community. */
    public static final String DEFAULT_COMMUNITY = "public";
    /** Default port used for SNMP queries. */
    public static final int DEFAULT_PORT = 161;
    /** Default port used for trap reception. */
    public static final int DEFAULT_TRAPPORT = 162;
    /** Default SNMP request retries. */
    public static final int DEFAULT_RETRIES = 2;
    /** Default SNMP request timeout milliseconds. */
    public static final int DEFAULT_TIMEOUT = 5000;
    /** Location of mibs. */
    public static final String MIB_DIRECTORY = "../res/mibs/";
}
