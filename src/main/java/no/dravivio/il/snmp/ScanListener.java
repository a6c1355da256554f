package no.dravivio.il.snmp;

/**
 * Receives the results of SnmpAdapter.scanNetwork.
 */
public interface ScanListener {

    /**
     * Called for each address that answered the scanned oid.
     *
     * @param ip       the address that answered
     * @param value    the value of the scanned oid
     * @param handback the object given to scanNetwork
     */
    public void deviceFound(String ip, Object value, Object handback);

    /**
     * Called once when the scan has ended, whether it ran out or was cancelled.
     */
    public void scanFinished(Object handback);
}
