/**
 * Example equipment-specific code of the kind a device vendor's package supplies: the equipment
 * loader of the MIB_II equipment type, named in res/config/MIB_II/MIB_II.snmpsig.xml.
 */
package no.dravivio.stub.equipment;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.impl.AbstractManagedResource;

/**
 * Loads the managed objects of a device once its resource is registered: creates on the
 * management server the equipment root (the eqRoot of the type's signature config) and one
 * object per row of each row class, found through the resource's query path.
 */
public class MibIIEquipmentLoader implements EquipmentLoader {

    /** Rows read per request while loading. */
    private static final int BATCH = 50;

    /** Returns the bean classes whose rows are loaded: the interfaces. */
    protected String[] getRowClasses() {
        return new String[] {"Interface"};
    }

    /**
     * Creates the root and row objects of the resource rid, of type mappingType, and returns
     * the root's MOID.
     */
    public MOID load(RID rid, String mappingType) {
        ServiceLocator sl = ServiceLocator.getInstance();
        ManagementServer server = (ManagementServer) sl.lookup("ManagementServer", true);
        MBeanContainer container = (MBeanContainer) sl.lookup("MBeanContainer", true);
        SnmpConfigEntry entry = (SnmpConfigEntry)
            ConfigManager.Default.lookup().getContainer("snmpsig", mappingType, true);
        MOID root = new MOID(entry.getEqRootClass(), entry.getEqRootOid(), rid);
        create(server, root);
        AbstractManagedResource resource = (AbstractManagedResource) container.getMResource(rid);
        String[] classes = getRowClasses();
        for (int i = 0; i < classes.length; i++) {
            AxxIterator rows = resource.getLoaderManager().getIterator(classes[i], null, null,
                                                                      new String[0]);
            try {
                while (rows.hasNext()) {
                    Object[] batch = rows.next_n(BATCH);
                    if (batch == null || batch.length == 0) {
                        break;
                    }
                    for (int j = 0; j < batch.length; j++) {
                        create(server, ((MoAttributeList) batch[j]).getMOID());
                    }
                }
            } finally {
                rows.close();
            }
        }
        return root;
    }

    /** Creates the object unless the server has it (a reload). */
    private static void create(ManagementServer server, MOID moid) {
        if (server.queryMBeans(moid).isEmpty()) {
            server.create(moid, null, null);
        }
    }
}
