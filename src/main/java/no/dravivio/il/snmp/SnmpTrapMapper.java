package no.dravivio.il.snmp;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * The trap mapper of an equipment type (the "traps" config): holds constants and one TrapMapper
 * per trap enterprise, and maps each trap with the mapper of its enterprise.
 */
public interface SnmpTrapMapper extends TrapMapper {

    /** Sets the constant key to value. */
    public void addConstant(String key, String value);

    /** Returns the constant key, or null. */
    public String getConstant(String key);

    /**
     * Registers the mapper class className for the traps of enterprise.
     *
     * @param enterprise the enterprise OID of the traps it maps
     * @param className  the TrapMapper class
     * @param cfg        the id of the mapper's "trapcfg" data
     * @param data       that data
     * @param isDefault  true if it also maps traps of enterprises with no mapper of their own
     */
    public void addTrapMapper(String enterprise, String className, String cfg,
                              SnmpTrapMapperData data, boolean isDefault);

    /** Returns the MOID of the equipment root of the resource rid, or null. */
    public MOID getRootMoid(RID rid);

    /** Returns the object ids of further alarm roots that need a trap syncer of their own. */
    public String[] getAdditionalTrapOids();
}
