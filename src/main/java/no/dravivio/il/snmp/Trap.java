package no.dravivio.il.snmp;

import java.util.Date;

/**
 * An SNMP v1 trap: generic and specific type, enterprise, agent address, the address it came
 * from, its variables (OIDs and values), the time it was received, the port and a unique id.
 */
public class Trap extends NotifierEvent {

    private int genericTrapType;
    private int specificTrapType;
    private String enterprise;
    private String agentAddress;
    private String sourceIp;
    private int port;
    private String uniqueId;

    /**
     * Creates a trap. oids and values are given position by position.
     *
     * @param genericType  generic trap type, 6 is enterpriseSpecific
     * @param specificType specific trap type
     * @param agentAddress the agent address carried in the trap
     * @param sourceIp     the address the trap was sent from
     * @param oids         variable OIDs
     * @param values       variable values, same order as oids
     * @param timeStamp    time received
     * @param port         the port it was sent from
     * @param uniqueId     an id unique for this trap, may be null
     */
    public Trap(int genericType, int specificType, String agentAddress, String sourceIp,
                String[] oids, Object[] values, Date timeStamp, int port, String uniqueId) {
        super(oids == null ? new String[0] : oids, values == null ? new Object[0] : values,
              timeStamp);
        this.genericTrapType = genericType;
        this.specificTrapType = specificType;
        this.agentAddress = agentAddress;
        this.sourceIp = sourceIp;
        this.port = port;
        this.uniqueId = uniqueId;
    }

    public int getGenericTrapType() {
        return genericTrapType;
    }

    public int getSpecificTrapType() {
        return specificTrapType;
    }

    /** Returns the enterprise OID, or null if not set. */
    public String getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    /**
     * Returns the value of the variable oid. A variable whose OID is oid followed by an instance
     * part (oid + ".3") also matches when no variable has exactly oid. Null oid gives null.
     */
    public Object getVariableValue(String oid) {
        if (oid == null) {
            return null;
        }
        Object value = super.getVariableValue(oid);
        if (value == null) {
            String[] oids = getVariableOids();
            Object[] values = getVariableValues();
            String prefix = oid + ".";
            for (int i = 0; oids != null && i < oids.length && i < values.length; i++) {
                if (oids[i] != null && oids[i].startsWith(prefix)) {
                    return values[i];
                }
            }
        }
        return value;
    }

    /** Returns a multi-line description with every variable. */
    public String debugToString() {
        StringBuffer sb = new StringBuffer(toString());
        String[] oids = getVariableOids();
        Object[] values = getVariableValues();
        for (int i = 0; oids != null && i < oids.length; i++) {
            sb.append("\n  ").append(oids[i]).append(" = ");
            sb.append(values != null && i < values.length ? values[i] : null);
        }
        return sb.toString();
    }

    public String toString() {
        return "Trap[generic=" + genericTrapType + ", specific=" + specificTrapType
               + ", enterprise=" + enterprise + ", agent=" + agentAddress + ", source="
               + sourceIp + ":" + port + ", time=" + getTimeStamp() + ", id=" + uniqueId
               + ", vars=" + (getVariableOids() == null ? 0 : getVariableOids().length) + "]";
    }
}
