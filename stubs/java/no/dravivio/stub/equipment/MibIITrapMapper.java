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
 * mapping whose source is the row class (Interface) names the row of the trap's row number (its
 * port variable, ifIndex), "ifEntry:&lt;ifIndex&gt;"; any other source is the equipment root.
 */
public class MibIITrapMapper extends AbstractTrapMapper {

    private final String rowClass;
    private final String rowEntry;

    /**
     * @param id the id of the "trapcfg" data
     */
    public MibIITrapMapper(String id) {
        this(id, "Interface", "ifEntry");
    }

    /**
     * @param id the id of the "trapcfg" data
     * @param rowClass the bean class of the rows a trap can name
     * @param rowEntry the entry OID of those rows, the first part of their object id
     */
    protected MibIITrapMapper(String id, String rowClass, String rowEntry) {
        super(id);
        this.rowClass = rowClass;
        this.rowEntry = rowEntry;
    }

    /** The number of the row the trap is about: its port variable; 0 or less if none. */
    protected int rowNumber(Trap trap) {
        return dataHolder.getPortNumber(trap);
    }

    /**
     * The row of the trap's row number for a source of the row class, else the root. Null (the
     * default alarm or event point) when the trap has no row number or no root is set.
     */
    protected MOID resolveSource(String sourceMBean, Trap trap, RID rid) {
        if (rowClass.equals(sourceMBean)) {
            int row = rowNumber(trap);
            return row > 0 ? new MOID(rowClass, rowEntry + ":" + row, rid) : null;
        }
        return dataHolder.getRootMoid(rid);
    }
}
