package no.dravivio.il.snmp;

/**
 * The mapping of an attribute: either an SNMP OID to read (type OID) or a value computed without
 * reading the device (type VALUE).
 */
public class ValueOrOid {

    /** The value is an OID string. */
    public static final int OID = 1;
    /** The value is the attribute value itself. */
    public static final int VALUE = 2;

    private final int type;
    private final Object value;

    /**
     * @param type  OID or VALUE
     * @param value the OID string or the value
     */
    public ValueOrOid(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** Returns OID (1) or VALUE (2). */
    public int getType() {
        return type;
    }

    /** Returns the OID string or the value. */
    public Object getValue() {
        return value;
    }

    public String toString() {
        return (type == OID ? "oid:" : "value:") + value;
    }
}
