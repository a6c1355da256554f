/** Stand-in for the host platform's alarm notification: an alarm raised, cleared or removed on a managed object. */
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * An alarm on a managed object (the source). Made by {@link AlarmNotificationFactory}.
 */
public class AlarmNotification extends Notification {

    /** Alarm type: the alarm is raised. */
    public static final int ALARM_TYPE_RAISE = 1;
    /** Alarm type: the alarm is cleared. */
    public static final int ALARM_TYPE_CLEAR = 2;
    /** Alarm type: the alarm is removed from the active alarms without being cleared. */
    public static final int ALARM_TYPE_REMOVE = 3;

    private Severity severity;
    private String probableCause;
    private boolean clearable;
    private int alarmType;
    private String alarmId;
    private String probCauseQual;
    private String additionalText;
    private AlarmLocation location;
    private LayerRate layerRate;
    private MOID definedAggregation;
    private TrendIndication trendIndication;
    private Long previousSequence;

    /**
     * Creates an alarm about source.
     */
    public AlarmNotification(MOID source, long sequenceNumber, Severity severity,
                             String probableCause, boolean clearable) {
        super(NT_ALARM, source, sequenceNumber);
        this.severity = severity;
        this.probableCause = probableCause;
        this.clearable = clearable;
    }

    /** Returns the MOID of the object the alarm is on (the source). */
    public MOID getMOID() {
        return (MOID) getSource();
    }

    /** Returns the severity. */
    public Severity getSeverity() {
        return severity;
    }

    /** Sets the severity. */
    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    /** Returns the probable cause. */
    public String getProbableCause() {
        return probableCause;
    }

    /** Tells whether a later alarm can clear this one. */
    public boolean isClearable() {
        return clearable;
    }

    /**
     * Returns the alarm type: the one set, else CLEAR for a cleared severity and RAISE otherwise.
     */
    public int getAlarmType() {
        if (alarmType != 0) {
            return alarmType;
        }
        return Severity.SEVERITY_CLEARED.equals(severity) ? ALARM_TYPE_CLEAR : ALARM_TYPE_RAISE;
    }

    /** Sets the alarm type, one of the ALARM_TYPE_ constants. */
    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    /** Returns the alarm id: the kind of alarm on its object. */
    public String getAlarmId() {
        return alarmId;
    }

    /** Sets the alarm id. */
    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    /** Returns the text that qualifies the probable cause. */
    public String getProbCauseQual() {
        return probCauseQual;
    }

    /** Sets the text that qualifies the probable cause. */
    public void setProbCauseQual(String probCauseQual) {
        this.probCauseQual = probCauseQual;
    }

    /** Sets the additional text. */
    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    /** Sets the location in the equipment. */
    public void setLocation(AlarmLocation location) {
        this.location = location;
    }

    /** Sets the layer rate. */
    public void setLayerRate(LayerRate layerRate) {
        this.layerRate = layerRate;
    }

    /** Sets the object the alarm is aggregated on. */
    public void setDefinedAggregation(MOID definedAggregation) {
        this.definedAggregation = definedAggregation;
    }

    /** Sets how the severity moved compared with the alarm this one replaces. */
    public void setTrendIndication(TrendIndication trendIndication) {
        this.trendIndication = trendIndication;
    }

    /** Sets the sequence number of the earlier alarm this one replaces or clears. */
    public void setPreviousSequence(Long previousSequence) {
        this.previousSequence = previousSequence;
    }

    protected String paramString() {
        return ", alarmId=" + alarmId + ", alarmType=" + getAlarmType() + ", severity=" + severity
                + ", clearable=" + clearable + ", probableCause=" + probableCause
                + ", probCauseQual=" + probCauseQual
                + (additionalText != null ? ", text=" + additionalText : "")
                + (location != null ? ", location=" + location : "")
                + (layerRate != null ? ", layerRate=" + layerRate : "")
                + (definedAggregation != null ? ", aggregation=" + definedAggregation : "")
                + (trendIndication != null ? ", trend=" + trendIndication : "")
                + (previousSequence != null ? ", previous=" + previousSequence : "");
    }
}
