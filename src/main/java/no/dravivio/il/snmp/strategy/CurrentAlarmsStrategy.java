/*
 * Exposes a device's current alarms by delegating to an alarm status loader whose class name comes
 * from configuration. createEntry stores that class name from the "alarmloader" field. get builds
 * a fresh loader from it, the adapter and the resource id, and returns the loader's current
 * alarms. Writing is not supported and only logs a warning.
 */
package no.dravivio.il.snmp.strategy;

import java.util.Hashtable;
import java.util.Map;

import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.AlarmStatusLoaderFactory;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

public class CurrentAlarmsStrategy extends AbstractMappingStrategy {
	
	static Category cat = Category.getInstance("mgt.snmp.MappingStrategy");

	
	/**
	 * The OID is just the bean's object id as text, because values come from the loader rather
	 * than from a single SNMP lookup.
	 */
	public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
		return mbean.getObjectId().toString();
	}
	
	
	public MappingEntry createEntry(String mbean, String attribute, Map fields){
		String alarmLoader = null;
		MappingEntry entry = null;

		Hashtable values = null;
		// The field map must be a Hashtable; any other Map type fails this cast.
		values = (Hashtable)fields.get("alarmloader");
		if(values != null)
			alarmLoader = (String)values.get("value");
		if(alarmLoader == null) {
			cat.error("CurrentAlarmsStrategy: alarmLoader missing value for " + mbean + "." + attribute);
			return null;
		}

		if(cat.isDebugEnabled())
			cat.debug("CurrentAlarmsStrategy: create entry " + mbean + " " + attribute + " " + alarmLoader);

		
		entry = new CurrentAlarmsEntry(mbean, attribute, alarmLoader, this);

		return entry;
	}

	public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter){
		CurrentAlarmsEntry alarmsEntry = (CurrentAlarmsEntry)entry;
		// A new loader is created on every call, with nothing cached between reads.
		AlarmStatusLoader loader = AlarmStatusLoaderFactory.createLoader(alarmsEntry.getAlarmLoaderClassName(), adapter, moid.getResourceId());
		return loader.getCurrentAlarms();
	}

	public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError, Object context) throws AttributeOperationException {
		cat.warn("CurrentAlarmsStrategy.set not supported"); 
	}
}
