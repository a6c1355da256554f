package no.dravivio.il.snmp.trapsync;

import java.util.List;

/**
 * A cache of the active clearable alarms of one resource (see TrapCacheImpl).
 */
public abstract class TrapCache {

    /**
     * Returns all cached alarms in one new list, empty if there are none.
     */
    public abstract List getAlarms();
}
