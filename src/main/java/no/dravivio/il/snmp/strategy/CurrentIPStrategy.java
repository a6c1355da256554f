/*
 * Exposes the adapter's IP address as a read-only attribute that needs no configuration and no
 * SNMP OID.
 */
package no.dravivio.il.snmp.strategy;

import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

public class CurrentIPStrategy extends AbstractMappingStrategy {

	public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
		// No OID, since the value is taken from the adapter rather than read over SNMP.
		return null;
	}

	public MappingEntry createEntry(String mbean, String attribute, Map fields) {
		return new MappingEntry(attribute, this);
	}

	public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
		return adapter.getIp();
	}

	/**
	 * Writes are ignored, so the attribute is effectively read-only.
	 */
	public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError, Object context) throws AttributeOperationException {
		// Do nothing
	}
}
