package no.dravivio.il.snmp;

import java.util.List;

import no.dravivio.common.as.BaseService;

/**
 * A basservice providing access to SnmpAdapter objects.
 */
public interface SnmpFactory extends BaseService {

    /**
     * Returns a new SnmpAdapter for the given component.
     */
    public SnmpAdapter getAdapter(SnmpProperties props);

    /** Returns the name of this service. */
    public String getName();

    /**
     * Returns a list of mibs for standard SNMP devices.
     */
    public List<String> getSTDMibs();

    /**
     * Returns the port to listen for traps on.
     */
    public int getSnmpTrapPort();

    /**
     * Returns the default SNMP properties.
     */
    public SnmpProperties getDefaultProperties();

}
