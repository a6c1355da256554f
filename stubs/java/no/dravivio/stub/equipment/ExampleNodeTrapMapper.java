/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the trap
 * mapper of the example enterprise type EXAMPLE_NODE, named in
 * res/config/EXAMPLE_NODE/EXAMPLE_NODE.traps.xml.
 */
package no.dravivio.stub.equipment;

import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.Trap;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * Maps the traps of an example node with the "trapcfg" data of its id. AbstractTrapMapper
 * decides alarm, event or protection switch event from the trap types and the data; a mapping
 * whose source is a Unit names the unit row of the trap's slot variable (exUnitIndex),
 * "exUnitEntry:&lt;exUnitIndex&gt;"; any other source is the equipment root.
 */
public class ExampleNodeTrapMapper extends AbstractTrapMapper {

    /** The bean class of unit rows. */
    public static final String UNIT = "Unit";

    /** The entry OID of unit rows, the first part of their object id. */
    public static final String UNIT_ENTRY = "exUnitEntry";

    /**
     * @param id the id of the "trapcfg" data
     */
    public ExampleNodeTrapMapper(String id) {
        super(id);
    }

    /**
     * The unit row of the slot variable for a Unit source, else the root. Null (the default alarm
     * or event point) when the trap has no unit variable or no root is set.
     */
    protected MOID resolveSource(String sourceMBean, Trap trap, RID rid) {
        if (UNIT.equals(sourceMBean)) {
            int unit = dataHolder.getSlotNumber(trap);
            return unit > 0 ? new MOID(UNIT, UNIT_ENTRY + ":" + unit, rid) : null;
        }
        return dataHolder.getRootMoid(rid);
    }
}
