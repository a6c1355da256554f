package no.dravivio.il.snmp.trapsync;

import no.dravivio.common.as.BaseService;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * The service, registered as "SyncFactory", that gives each SNMP resource its TrapSync. Its
 * setting SyncFactory.pollInterval is the number of seconds between polls of the element's last
 * trap number.
 */
public interface SyncFactory extends BaseService {

    /**
     * Returns the syncer of a resource.
     *
     * @param rid the resource
     * @param mapper maps traps to notifications
     * @param ip the element's address
     * @param snmpResource the resource
     * @param nh receives the notifications passed on
     * @param alarmLoader reads the element's current alarms, or null if it has none
     */
    public TrapSync getSyncer(RID rid, TrapMapper mapper, String ip, SnmpResource snmpResource,
                              NotificationListener nh, AlarmStatusLoader alarmLoader);
}
