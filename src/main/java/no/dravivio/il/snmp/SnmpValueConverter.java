package no.dravivio.il.snmp;

/**
 * Converts values between the SNMP stack's types and plain Java values.
 */
public interface SnmpValueConverter {

    /**
     * Converts an SNMP value (a variable or variable binding of the SNMP stack) to plain Java:
     * INTEGER as Integer, strings as String, OIDs and IP addresses as dotted String, counters,
     * gauges and timeticks as Long.
     *
     * @param eqType equipment (mapping) type the value belongs to
     * @param value the SNMP value
     */
    public Object convertToJava(String eqType, Object value);

    /**
     * Converts a Java value for the object oid to the SNMP type its MIB syntax asks for. With a
     * null value it gives the (numeric) OID of oid.
     *
     * @param eqType equipment (mapping) type the object belongs to
     * @param oid the object's OID, by name or number
     * @param value the value, or null to get the OID
     */
    public Object convertToSNMP(String eqType, String oid, Object value);
}
