package no.dravivio.il.snmp;

import java.util.Properties;

/**
 * Reads an identification string (such as a serial number) from a network element. The class is
 * named in the equipment's signature config, together with its properties.
 */
public interface IdentificationFunction {

    /** Configures the function from its properties; called once before use. */
    public void init(Properties props);

    /** Returns the identification string read through adapter, or null. */
    public String getIdentificationString(SnmpAdapter adapter);
}
