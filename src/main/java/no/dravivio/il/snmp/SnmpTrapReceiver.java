package no.dravivio.il.snmp;

/**
 * Receives traps on the trap port and hands each one to the listener registered for the trap's
 * source address.
 */
public interface SnmpTrapReceiver {

    /**
     * Registers a listener for the traps from ip.
     *
     * @param ip source address (primary ip or alias)
     * @param eqId equipment (mapping) type of the device
     * @param l the listener
     */
    public void addTrapListener(String ip, String eqId, TrapListener l);

    /**
     * Removes the listener for ip; with a null ip, removes the listener for every address.
     */
    public void removeTrapListener(String ip, TrapListener l);

    /** Stops receiving and closes the transport. */
    public void shutdown();
}
