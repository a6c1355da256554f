/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the equipment
 * loader of the example enterprise type EXAMPLE_NODE, named in
 * res/config/EXAMPLE_NODE/EXAMPLE_NODE.snmpsig.xml.
 */
package no.dravivio.stub.equipment;

/**
 * Loads an example node: its root and its hardware units (the rows of exUnitTable). Users are
 * settings, not equipment, and are not loaded.
 */
public class ExampleNodeEquipmentLoader extends MibIIEquipmentLoader {

    /** Returns the unit rows' bean class. */
    protected String[] getRowClasses() {
        return new String[] {"Unit"};
    }
}
