/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the trap
 * mapper of the example enterprise type EXAMPLE_NODE, named in
 * res/config/EXAMPLE_NODE/EXAMPLE_NODE.traps.xml.
 */
package no.dravivio.stub.equipment;

import no.dravivio.il.snmp.Trap;

/**
 * Maps the traps of an example node with the "trapcfg" data of its id. AbstractTrapMapper
 * decides alarm, event or protection switch event from the trap types and the data; a mapping
 * whose source is a Unit names the unit row of the trap's slot variable (exUnitIndex),
 * "exUnitEntry:&lt;exUnitIndex&gt;"; any other source is the equipment root.
 */
public class ExampleNodeTrapMapper extends MibIITrapMapper {

    /**
     * @param id the id of the "trapcfg" data
     */
    public ExampleNodeTrapMapper(String id) {
        super(id, "Unit", "exUnitEntry");
    }

    /** The unit of the trap: its slot variable; 0 or less if none. */
    protected int rowNumber(Trap trap) {
        return dataHolder.getSlotNumber(trap);
    }
}
