package no.dravivio.il.snmp;

import java.util.List;

/**
 * Receives the traps and the connection changes of one network element from its SnmpAdapter.
 */
public interface TrapListener extends AbstractTrapListener {

    /** Called for each single trap received. */
    public void trapReceived(TrapEvent e);

    /** Called with a pack of traps received together. */
    public void trapsReceived(List<TrapEvent> traps);

    /** Called when the connection state of the element changes or a reboot is seen. */
    public void connectionMgtChange(ConnectionMgtEvent evt);
}
