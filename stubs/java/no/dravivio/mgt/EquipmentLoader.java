/** Stand-in for the host platform's equipment loader: builds the managed objects of a new resource. */
package no.dravivio.mgt;

/**
 * Loads the managed objects of an equipment once its resource is registered. Implementations are
 * created by class name and need a public no-argument constructor.
 */
public interface EquipmentLoader {

    /**
     * Loads the equipment of the resource rid, configured as mappingType, and returns the MOID of
     * its root object.
     */
    MOID load(RID rid, String mappingType);
}
