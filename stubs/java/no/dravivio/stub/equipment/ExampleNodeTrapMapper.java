/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the trap
 * mapper of the example enterprise type EXAMPLE_NODE, named in
 * res/config/EXAMPLE_NODE/EXAMPLE_NODE.traps.xml.
 */
package no.dravivio.stub.equipment;

import no.dravivio.il.snmp.Trap;
import no.dravivio.il.snmp.trapsync.AvcTrapSyncImpl;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;

/**
 * Maps the traps of an example node with the "trapcfg" data of its id. AbstractTrapMapper
 * decides alarm, event or protection switch event from the trap types and the data; a mapping
 * whose source is a Unit names the unit row of the trap's slot variable (exUnitIndex),
 * "exUnitEntry:&lt;exUnitIndex&gt;"; any other source is the equipment root. An attribute-change
 * trap becomes an AVCNotification.
 */
public class ExampleNodeTrapMapper extends MibIITrapMapper {

    /**
     * @param id the id of the "trapcfg" data
     */
    public ExampleNodeTrapMapper(String id) {
        super(id, "Unit", "exUnitEntry");
    }

    /**
     * An attribute-change trap (specific type 5) becomes an AVCNotification: its variables are the
     * new exAvcTable row (trapcfg constants AVC_*), its ME the root. Other traps as the base class.
     */
    public Notification mapTrap(Trap trap, RID rid) {
        if (trap == null || rid == null || !isAvc(trap)) {
            return super.mapTrap(trap, rid);
        }
        Number seq = (Number) value(trap, "AVC_SEQ_ID");
        AttributeList atts = new AttributeList();
        atts.add(AvcTrapSyncImpl.A_SEQ_ID, seq);
        atts.add(AvcTrapSyncImpl.A_CH_TYPE, value(trap, "AVC_CHANGE_TYPE"));
        atts.add(AvcTrapSyncImpl.A_UDF, value(trap, "AVC_VALUE"));
        MOID source = new MOID((String) value(trap, "AVC_CLASS"),
                               (String) value(trap, "AVC_INSTANCE"), rid);
        AVCNotification avc = new AVCNotification(source, seq.longValue(), atts);
        avc.setMeMoid(dataHolder.getRootMoid(rid));
        return avc;
    }

    /** The value of the trap's variable named by the trapcfg constant. */
    private Object value(Trap trap, String constant) {
        return trap.getVariableValue(dataHolder.getConstant(constant));
    }

    /** The unit of the trap: its slot variable; 0 or less if none. */
    protected int rowNumber(Trap trap) {
        return dataHolder.getSlotNumber(trap);
    }
}
