package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;

/**
 * Entry of CurrentAlarmsStrategy: the AlarmStatusLoader class (the alarmloader tag's value) that
 * reads the current alarms.
 */
public class CurrentAlarmsEntry extends MappingEntry {

    private String alarmLoaderClassName;

    /**
     * @param mbean the bean class name
     * @param attribute the attribute name
     * @param alarmLoaderClassName the AlarmStatusLoader subclass
     * @param strategy the strategy
     */
    public CurrentAlarmsEntry(String mbean, String attribute, String alarmLoaderClassName,
                              AbstractMappingStrategy strategy) {
        super(attribute, strategy);
        this.alarmLoaderClassName = alarmLoaderClassName;
    }

    /** Returns the AlarmStatusLoader class name. */
    public String getAlarmLoaderClassName() {
        return alarmLoaderClassName;
    }
}
