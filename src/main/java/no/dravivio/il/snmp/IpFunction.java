package no.dravivio.il.snmp;

import java.util.Properties;

/**
 * Identifies an NE by the adapter's IP address; init ignores its properties.
 */
public class IpFunction implements IdentificationFunction {
    /**
    * Initialize the Function.
    */
    public void init(Properties props) {
    }
    /**
    * Retrieve the NE's identification string using the given adapter connection.
    * @return The IP address of the adapter
    */
    public String getIdentificationString(SnmpAdapter adapter) {
        return adapter.getIp();
    }
}
