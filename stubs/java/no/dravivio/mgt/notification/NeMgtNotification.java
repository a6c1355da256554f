/** Stand-in for the host platform's network element management notification (connection and restart). */
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * Tells that the connection to a network element was lost or regained, or that it restarted.
 */
public class NeMgtNotification extends Notification {

    /** The connection to the element was lost. */
    public static final int CONNECTION_LOST = 1;
    /** The connection to the element was regained. */
    public static final int CONNECTION_REGAINED = 2;
    /** The element restarted. */
    public static final int NE_RESTARTED = 3;

    private final int mgtNotifType;
    private boolean rebootRelated;

    /**
     * Creates a notification of the given management type about source, which happened at time (ms).
     */
    public NeMgtNotification(int mgtNotifType, MOID source, long sequenceNumber, long time) {
        super(NT_NE_MGT, source, sequenceNumber);
        this.mgtNotifType = mgtNotifType;
        setNeTimeStamp(time);
    }

    /** Returns the management type: CONNECTION_LOST, CONNECTION_REGAINED or NE_RESTARTED. */
    public int getMgtNotifType() {
        return mgtNotifType;
    }

    /** Sets whether the change was caused by a reboot of the element. */
    public void setRebootRelated(boolean rebootRelated) {
        this.rebootRelated = rebootRelated;
    }

    protected String paramString() {
        return ", mgtType=" + mgtNotifType + ", rebootRelated=" + rebootRelated;
    }
}
