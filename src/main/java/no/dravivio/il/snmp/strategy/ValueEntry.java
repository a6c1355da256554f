package no.dravivio.il.snmp.strategy;

import java.lang.reflect.Constructor;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;

/**
 * Entry of ValueStrategy: the mappers that build a value string from the row index, and the class
 * whose String constructor makes the value of it.
 */
public class ValueEntry extends MappingEntry {

    private IndexMapper[] mappers;
    private String className;
    private Constructor constructor;

    /**
     * @param attribute the attribute name
     * @param mappers the mappers of the oidFormat, or null to use the index as is
     * @param className the value class
     * @param constructor the value class's constructor taking one String
     * @param strategy the strategy
     */
    public ValueEntry(String attribute, IndexMapper[] mappers, String className,
                      Constructor constructor, AbstractMappingStrategy strategy) {
        super(attribute, strategy);
        this.mappers = mappers;
        this.className = className;
        this.constructor = constructor;
    }

    /** Returns the mappers, or null. */
    public IndexMapper[] getMappers() {
        return mappers;
    }

    /** Returns the value class name. */
    public String getClassName() {
        return className;
    }

    /** Returns the value class's String constructor. */
    public Constructor getConstructor() {
        return constructor;
    }
}
