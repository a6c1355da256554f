package no.dravivio.il.snmp;

/**
 * The mapping of one operation of a bean to SNMP: the operation name, the strategy that runs it
 * and the bean mapping it belongs to.
 */
public class OperationMappingEntry {

    private OperationMappingStrategy strategy;
    private String operationName;
    private SnmpBeanMapping beanMapping;

    /**
     * @param strategy the strategy running the operation
     */
    public OperationMappingEntry(OperationMappingStrategy strategy) {
        this.strategy = strategy;
    }

    public OperationMappingStrategy getStrategy() {
        return strategy;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /** Returns the bean mapping this entry was added to. */
    public SnmpBeanMapping getBeanMapping() {
        return beanMapping;
    }

    public void setBeanMapping(SnmpBeanMapping beanMapping) {
        this.beanMapping = beanMapping;
    }

    public String toString() {
        return getClass().getName() + "[" + operationName + "]";
    }
}
