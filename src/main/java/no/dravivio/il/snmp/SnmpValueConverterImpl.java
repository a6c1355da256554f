package no.dravivio.il.snmp;

import java.math.BigInteger;
import java.util.List;

import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiPrimitiveType;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.smi.SmiVariable;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Converts SNMP4J Variables to plain Java values and back. INTEGER becomes Integer, strings
 * String, OIDs and IP addresses dotted String, counters, gauges and timeticks Long. Towards
 * SNMP the object's syntax is taken from the MIB modules of the adapter's MIB list.
 */
public class SnmpValueConverterImpl implements SnmpValueConverter {

    /** The adapter whose MIB list gives the syntax; null for conversions to Java only. */
    private SnmpAdapterImpl adapter;

    /**
     * @param adapter the adapter whose MIBs resolve names and syntax, or null
     */
    public SnmpValueConverterImpl(SnmpAdapterImpl adapter) {
        this.adapter = adapter;
    }

    /**
     * Converts a Variable or VariableBinding to Java. Null, noSuchObject, noSuchInstance and
     * endOfMibView give null; other objects are returned as they are.
     */
    public Object convertToJava(String eqType, Object value) {
        if (value instanceof VariableBinding) {
            value = ((VariableBinding) value).getVariable();
        }
        if (!(value instanceof Variable)) {
            return value;
        }
        Variable v = (Variable) value;
        if (v.isException() || v.getSyntax() == org.snmp4j.smi.SMIConstants.SYNTAX_NULL) {
            return null;
        }
        if (v instanceof Integer32) {
            return Integer.valueOf(((Integer32) v).getValue());
        }
        if (v instanceof UnsignedInteger32) {
            // Counter32, Gauge32 and TimeTicks
            return Long.valueOf(((UnsignedInteger32) v).getValue());
        }
        if (v instanceof Counter64) {
            return Long.valueOf(((Counter64) v).getValue());
        }
        if (v instanceof OID) {
            return ((OID) v).toDottedString();
        }
        if (v instanceof IpAddress) {
            return ((IpAddress) v).getInetAddress().getHostAddress();
        }
        // OctetString (printable as text, else as hex) and the rest
        return v.toString();
    }

    /**
     * Converts value for the object oid to the SNMP type of its MIB syntax; without MIB syntax the
     * type follows the Java type. A null value gives the numeric OID (org.snmp4j.smi.OID) of oid,
     * or null if a name is unknown.
     */
    public Object convertToSNMP(String eqType, String oid, Object value) {
        SnmpMibResolver mibs = adapter == null ? null : adapter.getMibResolver();
        if (value == null) {
            return mibs == null ? (SnmpMibResolver.isNumeric(oid) ? new OID(oid) : null)
                                : mibs.resolve(oid);
        }
        if (value instanceof Variable) {
            return value;
        }
        SmiVariable var = mibs == null ? null : mibs.findVariable(oid);
        String syntax = var == null ? null : syntaxOf(var);
        if (syntax == null) {
            return fromJava(value);
        }
        String text = value.toString().trim();
        if (syntax.equals("INTEGER")) {
            if (value instanceof Number) {
                return new Integer32(((Number) value).intValue());
            }
            if (value instanceof Boolean) {
                return new Integer32(((Boolean) value).booleanValue() ? 1 : 2);
            }
            SmiNamedNumber named = findEnum(var, text);
            return new Integer32(named != null ? named.getValue().intValue() : Integer.parseInt(text));
        }
        if (syntax.equals("OCTET STRING") || syntax.equals("BITS")) {
            return new OctetString(text);
        }
        if (syntax.equals("OBJECT IDENTIFIER")) {
            OID o = mibs.resolve(text);
            return o != null ? o : new OID(text);
        }
        if (syntax.equals("IpAddress")) {
            return new IpAddress(text);
        }
        if (syntax.equals("Counter64")) {
            return new Counter64(new BigInteger(text).longValue());
        }
        if (syntax.equals("Opaque")) {
            return new Opaque(text.getBytes());
        }
        long l = (value instanceof Number) ? ((Number) value).longValue() : Long.parseLong(text);
        if (syntax.equals("Counter32")) {
            return new Counter32(l);
        }
        if (syntax.equals("TimeTicks")) {
            return new TimeTicks(l);
        }
        return new Gauge32(l);
    }

    /**
     * Returns the SMI syntax of the variable: INTEGER, OCTET STRING, OBJECT IDENTIFIER, BITS, or
     * one of the application types (IpAddress, Counter32, Gauge32, TimeTicks, Counter64, Opaque);
     * null if unknown.
     */
    private static String syntaxOf(SmiVariable var) {
        SmiPrimitiveType prim = var.getPrimitiveType();
        if (prim != null) {
            switch (prim) {
            case ENUM:
            case INTEGER:
            case INTEGER_32:
                return "INTEGER";
            case OCTET_STRING:
                return "OCTET STRING";
            case OBJECT_IDENTIFIER:
                return "OBJECT IDENTIFIER";
            case IP_ADDRESS:
                return "IpAddress";
            case COUNTER_32:
                return "Counter32";
            case GAUGE_32:
            case UNSIGNED_32:
                return "Gauge32";
            case TIME_TICKS:
                return "TimeTicks";
            case COUNTER_64:
                return "Counter64";
            case OPAQUE:
                return "Opaque";
            case BITS:
                return "BITS";
            default:
                return null;
            }
        }
        // Types the parser knows only by name: follow the chain of named types
        for (SmiType t = var.getType(); t != null; t = t.getBaseType()) {
            String id = t.getId();
            if (id == null) {
                if (t.getEnumValues() != null) {
                    return "INTEGER";
                }
                continue;
            }
            if (id.equals("Integer32") || id.equals("INTEGER")) {
                return "INTEGER";
            }
            if (id.equals("Counter") || id.equals("Counter32")) {
                return "Counter32";
            }
            if (id.equals("Gauge") || id.equals("Gauge32") || id.equals("Unsigned32")) {
                return "Gauge32";
            }
            if (id.equals("NetworkAddress")) {
                return "IpAddress";
            }
            if (id.equals("IpAddress") || id.equals("TimeTicks") || id.equals("Counter64")
                || id.equals("Opaque") || id.equals("OCTET STRING") || id.equals("OBJECT IDENTIFIER")
                || id.equals("BITS")) {
                return id;
            }
        }
        return null;
    }

    private static SmiNamedNumber findEnum(SmiVariable var, String label) {
        List<SmiNamedNumber> values = var.getEnumValues();
        for (SmiType t = var.getType(); values == null && t != null; t = t.getBaseType()) {
            values = t.getEnumValues();
        }
        if (values != null) {
            for (SmiNamedNumber n : values) {
                if (label.equals(n.getId())) {
                    return n;
                }
            }
        }
        return null;
    }

    /** Chooses the SNMP type from the Java type when the MIB gives no syntax. */
    private static Variable fromJava(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return new Integer32(((Number) value).intValue());
        }
        if (value instanceof Long) {
            long l = ((Long) value).longValue();
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                return new Integer32((int) l);
            }
            return new Counter64(l);
        }
        if (value instanceof Boolean) {
            return new Integer32(((Boolean) value).booleanValue() ? 1 : 2);
        }
        if (value instanceof byte[]) {
            return new OctetString((byte[]) value);
        }
        return new OctetString(value.toString());
    }
}
