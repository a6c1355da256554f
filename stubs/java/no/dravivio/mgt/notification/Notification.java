/** Stand-in for the host platform's management notification: the base of every notification kind. */
package no.dravivio.mgt.notification;

import java.io.Serializable;
import java.util.Map;

import no.dravivio.mgt.MOID;

/**
 * A management notification: the object it is about, its kind (type id), a sequence number
 * from {@link SequenceNumberGenerator}, the managed element it belongs to and time stamps.
 */
public class Notification implements Serializable {

    /** Type id of an object deletion. */
    public static final int NT_OBJECT_DELETION = 1;
    /** Type id of an object creation. */
    public static final int NT_OBJECT_CREATION = 2;
    /** Type id of a state change. */
    public static final int NT_STATE_CHANGE = 3;
    /** Type id of a protection switch. */
    public static final int NT_PROTECTION_SWITCH = 5;
    /** Type id of an alarm. */
    public static final int NT_ALARM = 7;
    /** Type id of an event. */
    public static final int NT_EVENT = 9;
    /** Type id of a network element management notification (connection, restart). */
    public static final int NT_NE_MGT = 22;
    /** Type id of an attribute value change. */
    public static final int NT_AVC = 33;

    private Object source;
    private final int typeId;
    private final long sequenceNumber;
    private long neSequenceNumber = -1;
    private MOID meMoid;
    private long emsTimeStamp;
    private long neTimeStamp;
    private Map nativeValues;

    /**
     * Creates a notification of the given kind about source.
     */
    public Notification(int typeId, Object source, long sequenceNumber) {
        this.typeId = typeId;
        this.source = source;
        this.sequenceNumber = sequenceNumber;
    }

    /** Returns the object the notification is about. */
    public Object getSource() {
        return source;
    }

    /** Returns the kind of notification, one of the NT_ constants. */
    public int getTypeId() {
        return typeId;
    }

    /** Returns the name of the kind of notification, such as "NT_ALARM". */
    public String getType() {
        switch (typeId) {
            case NT_OBJECT_DELETION: return "NT_OBJECT_DELETION";
            case NT_OBJECT_CREATION: return "NT_OBJECT_CREATION";
            case NT_STATE_CHANGE: return "NT_STATE_CHANGE";
            case NT_PROTECTION_SWITCH: return "NT_PROTECTION_SWITCH";
            case NT_ALARM: return "NT_ALARM";
            case NT_EVENT: return "NT_EVENT";
            case NT_NE_MGT: return "NT_NE_MGT";
            case NT_AVC: return "NT_AVC";
            default: return "NT_" + typeId;
        }
    }

    /** Returns the sequence number given when the notification was made. */
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    /** Returns the sequence number the network element gave, or -1 if none. */
    public long getNeSequenceNumber() {
        return neSequenceNumber;
    }

    /** Sets the sequence number the network element gave. */
    public void setNeSequenceNumber(long neSequenceNumber) {
        this.neSequenceNumber = neSequenceNumber;
    }

    /** Returns the MOID of the managed element the notification belongs to. */
    public MOID getMeMoid() {
        return meMoid;
    }

    /** Sets the MOID of the managed element the notification belongs to. */
    public void setMeMoid(MOID meMoid) {
        this.meMoid = meMoid;
    }

    /** Sets the time (ms) the management system made the notification. */
    public void setEmsTimeStamp(long emsTimeStamp) {
        this.emsTimeStamp = emsTimeStamp;
    }

    /** Sets the time (ms) the network element reported the notification. */
    public void setNeTimeStamp(long neTimeStamp) {
        this.neTimeStamp = neTimeStamp;
    }

    /** Sets the raw values the notification was made from (name to value). */
    public void setNativeValues(Map nativeValues) {
        this.nativeValues = nativeValues;
    }

    /** Returns the fields of this kind, for toString. */
    protected String paramString() {
        return "";
    }

    public String toString() {
        return getType() + "[seq=" + sequenceNumber + ", neSeq=" + neSequenceNumber
                + ", source=" + source + ", me=" + meMoid + ", emsTime=" + emsTimeStamp
                + ", neTime=" + neTimeStamp + paramString()
                + (nativeValues != null ? ", native=" + nativeValues : "") + "]";
    }
}
