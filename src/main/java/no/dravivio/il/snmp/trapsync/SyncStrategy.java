/*
 * Mapping strategy that turns a read of HardResync or SoftResync into the matching resync on the
 * SNMP resource named by the MOID, and always returns null. The resource is found through the
 * MBeanContainer registered with the ServiceLocator. getOID and set throw
 * UnsupportedOperationException.
 */
package no.dravivio.il.snmp.trapsync;

import java.util.Map;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.strategy.AbstractMappingStrategy;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

import org.apache.log4j.Category;

public class SyncStrategy
        extends AbstractMappingStrategy {
    static Category cat = Category.getInstance("snmp.trapsync.SyncStrategy");

    public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
        // the mapping of attributes other than get is not implemented
        throw new UnsupportedOperationException("Method getOID() not " + " implemented.");
        }

    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        return new MappingEntry(attribute, this);
        }

    /**
     * The read itself is the trigger: the resync runs as a side effect, and the caller gets null
     * whether it ran, the resource was missing, or the name was unknown.
     */
    public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
        ServiceLocator locator = ServiceLocator.getInstance();
        // The container is looked up on every call, not kept in a field.
        MBeanContainer container = (MBeanContainer) locator.lookup("MBeanContainer", false);

        ManagedResource resource = container.getMResource(moid.getResourceId());

        if (resource == null) {
            cat.error("get: ManagedResource was null in MBeanContainer");

            return null;
            }

        // A resource of any other type makes this cast throw ClassCastException.
        SnmpResource snmpResource = (SnmpResource) resource;

        // Names must match exactly, including case; any other name is only logged.
        if (attribute.equals("HardResync")) {
            snmpResource.hardResync();
            }
        else if (attribute.equals("SoftResync")) {
            snmpResource.softResync();
            }
        else {
            cat.error("Wrong attribute name for get:" + attribute);
            }

        return null;
        }

    public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError, Object context) throws AttributeOperationException {
        // the mapping of attributes other than get is not implemented
        throw new UnsupportedOperationException("Method set() not " + " implemented.");
        }

    }
