package no.dravivio.il.snmp;

import java.util.Map;

/**
 * Maps an operation on a bean (such as adding or deleting a table row) to SNMP.
 */
public interface OperationMappingStrategy {

    /**
     * Runs the operation.
     *
     * @param params  the operation's parameters
     * @param adapter the adapter to use
     * @param opEntry the mapping entry of the operation
     * @return the operation's result, or null
     */
    public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry);

    /**
     * Builds the entry for operation of beanMapping from the config fields, or returns null when
     * they are incomplete.
     */
    public OperationMappingEntry createEntry(SnmpBeanMapping beanMapping, String operation,
                                             Map fields);
}
