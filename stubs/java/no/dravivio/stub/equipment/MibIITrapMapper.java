/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the trap
 * mapper of the MIB_II equipment type, named in res/config/MIB_II/MIB_II.traps.xml.
 */
package no.dravivio.stub.equipment;

import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.Trap;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * Maps the standard (generic) traps of a MIB-II device with the "trapcfg" data of its id. A
 * mapping whose source is an Interface names the interface row of the trap's port variable
 * (ifIndex), "ifEntry:&lt;ifIndex&gt;"; any other source is the equipment root.
 */
public class MibIITrapMapper extends AbstractTrapMapper {

    /** The bean class of interface rows. */
    public static final String INTERFACE = "Interface";

    /** The entry OID of interface rows, the first part of their object id. */
    public static final String IF_ENTRY = "ifEntry";

    /**
     * @param id the id of the "trapcfg" data
     */
    public MibIITrapMapper(String id) {
        super(id);
    }

    /**
     * The interface row of the port variable for an Interface source, else the root. Null (the
     * default alarm or event point) when the trap has no port variable or no root is set.
     */
    protected MOID resolveSource(String sourceMBean, Trap trap, RID rid) {
        if (INTERFACE.equals(sourceMBean)) {
            int ifIndex = dataHolder.getPortNumber(trap);
            return ifIndex > 0 ? new MOID(INTERFACE, IF_ENTRY + ":" + ifIndex, rid) : null;
        }
        return dataHolder.getRootMoid(rid);
    }
}
