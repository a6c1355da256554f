/*
 * Factory that, for each resource, returns either a pass-through dummy syncer when there is no
 * alarm loader, or an SDSyncer that routes notifications to one syncer per managed-element OID.
 * SDSyncer builds a default syncer for the root OID and one for each additional trap root when it
 * is constructed. It creates more on demand when a notification names an OID it has not seen, and
 * soft-resyncs each new one. Notification batches are grouped by target syncer before delivery,
 * and resync and shutdown fan out to every syncer created so far.
 */
package no.dravivio.il.snmp.trapsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTrapMapper;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;

import org.apache.log4j.Category;

public class SyncDistributor
        implements SyncFactory {

    static Category cat = Category.getInstance("snmp.trapsync.SyncDistributor");

    /**
     * Default used until init reads SyncFactory.pollInterval; each new syncer receives the value
     * current when it is built.
     */
    private int pollInterval = 60;

    private class SDSyncer
            implements TrapSync {
        private RID rid;

        private TrapMapper mapper;

        private String ip;

        private SnmpResource snmpResource;

        private NotificationListener nh;

        private AlarmStatusLoader alarmLoader;

        /**
         * Default OID that fixoid returns when the OID it is given is null.
         */
        private OID baseSync = null;

        /**
         * Keyed by normalized OID; mkSyncer always stores its result here and replaces any earlier
         * entry for the same OID.
         */
        private Map syncerMap = new HashMap();

        public SDSyncer(RID rid, TrapMapper mapper, String ip, SnmpResource snmpResource, NotificationListener nh, AlarmStatusLoader alarmLoader) {
            this.rid = rid;
            this.mapper = mapper;
            this.ip = ip;
            this.snmpResource = snmpResource;
            this.nh = nh;
            this.alarmLoader = alarmLoader;

            String[] additionalRoots = new String[0];

            // With an SnmpTrapMapper, the root comes from the mapper for this rid and additional
            // trap roots are read. Otherwise the resource's own root is used and there are no
            // additional roots.
            if (mapper instanceof SnmpTrapMapper) {
                SnmpTrapMapper stm = (SnmpTrapMapper) mapper;
                MOID root = stm.getRootMoid(rid);

                if (root != null) {
                    baseSync = root.getObjectId();
                    }
                
                additionalRoots = stm.getAdditionalTrapOids();
                }
            else {
                baseSync = snmpResource.getRootMoid().getObjectId();
                }

            // Falls back to eqroot when no root OID was found.
            if (baseSync == null) {
                baseSync = new OID("eqroot");
                }

            TrapSync ts = mkSyncer(baseSync);

            if (cat.isDebugEnabled()) {
                cat.debug("Making default syncer: " + baseSync);
                }

            if (ts == null) {
                cat.warn("TrapSync from mkSyncer is null");
                }

            // Each additional root gets its own syncer in syncerMap; unlike syncers created later
            // by getSyncer, these are not soft-resynced here.
            for (int i = 0; i < additionalRoots.length; i++) {
                OID o = new OID(additionalRoots[i]);
                TrapSync addTS = mkSyncer(o);
                if (addTS == null) {
                	cat.error("Unable to create additional trapsync: " + o);
                	}
                }
            }

        /**
         * Normalizes an OID before lookup. A null OID becomes the base OID, the two named ids
         * become eqroot, and anything from the first colon on is cut, so "eqroot:3" becomes
         * "eqroot".
         */
        private OID fixoid(OID oid_in) {
            // fail-safe method for ensuring the 'correct' oid is used

            if (oid_in == null) {
                return baseSync;
                }
            else if (oid_in.getId().equals("axxedge") || oid_in.getId().equals("axx155e")) {
                cat.error("got ME oid axxedge or axx155e (should be eqroot)");

                return new OID("eqroot");
                }

            OID oid;
            int col = oid_in.getId().indexOf(':');
            
            if (col < 0) {
                oid = oid_in;
                }
            else {
                oid = new OID(oid_in.getId().substring(0, col));
                }

            return oid;
            }

        /**
         * Returns the registered syncer for the normalized OID, or builds, registers and
         * soft-resyncs a new one. Lookup depends on OID equality and hashing, as with any HashMap
         * key.
         */
        private TrapSync getSyncer(OID oid_in) {
            OID oid = fixoid(oid_in);

            if (cat.isDebugEnabled()) {
                cat.debug("getSyncer: " + oid + " for " + rid + "(" + ip + ")");
                }

            if (syncerMap.containsKey(oid)) {
                return (TrapSync) syncerMap.get(oid);
                }
            else {
                if (cat.isDebugEnabled()) {
                    cat.debug("SDSyncer not found, calling mkSyncer(" + oid + ")");
                    }

                TrapSync ts = mkSyncer(oid);

                if (ts == null) {
                    cat.error("TrapSync from mkSyncer is null");
                    }
                else {
                    ts.softResync();
                    }

                return ts;
                }

            }

        private TrapSync mkSyncer(OID oid) {
            TrapSync ts = null;

            // Only the eqroot syncer can be AVC-based, and only when the resource's avctraps
            // feature is enabled; every other OID gets a plain TrapSyncImpl.
            if (oid.getId().equals("eqroot")) {
                boolean isAvc = snmpResource.getFeatures(false).isEnabled("avctraps");

                if (isAvc) {
                    ts = new AvcTrapSyncImpl(rid, mapper, ip, snmpResource, nh, alarmLoader, oid, pollInterval);
                    }
                else {
                    ts = new TrapSyncImpl(rid, mapper, ip, snmpResource, nh, alarmLoader, oid, pollInterval);
                    }
                }
            else {
                ts = new TrapSyncImpl(rid, mapper, ip, snmpResource, nh, alarmLoader, oid, pollInterval);
                }

            // Once registered, a later call with the same OID reuses this syncer.
            syncerMap.put(oid, ts);

            return ts;
            }

        public void processNotification(Notification notif) {
            TrapSync ts = getSyncer(fixoid(notif.getMeMoid().getObjectId()));

            ts.processNotification(notif);
            }

        /**
         * Groups the batch by target syncer so each syncer gets a single call, and a group of one
         * goes through processNotification. Order within a group follows the input, but the order
         * across syncers follows HashMap iteration.
         */
        public void processNotifications(List notifs) {
            Map m = new HashMap();
            Iterator i;
            i = notifs.iterator();

            while (i.hasNext()) {
                Notification notif = (Notification) i.next();
                TrapSync ts = getSyncer(fixoid(notif.getMeMoid().getObjectId()));
                List l = (List) m.get(ts);

                if (l == null) {
                    l = new ArrayList();
                    m.put(ts, l);
                    }

                l.add(notif);
                }

            i = m.keySet().iterator();

            while (i.hasNext()) {
                TrapSync ts = (TrapSync) i.next();
                List l = (List) m.get(ts);

                if (l.size() == 1) {
                    ts.processNotification((Notification) l.get(0));
                    }
                else {
                    ts.processNotifications(l);
                    }
                }

            }

        /**
         * The distributor has no cache of its own; caches belong to the per-OID syncers.
         */
        public TrapCacheImpl getCache() {
            return null;
            }

        /**
         * Asks every registered syncer to resync even after one fails. The result is true only if
         * all succeed, and it is also true when the map is empty.
         */
        public boolean softResync() {
            boolean retval = true;
            Iterator i;
            i = syncerMap.keySet().iterator();

            while (i.hasNext()) {
                OID key = (OID) i.next();
                TrapSync ts = (TrapSync) syncerMap.get(key);
                if (!ts.softResync()) {
                    retval = false;
                    }
                }

            return retval;
            }

        /**
         * Same fan-out and result rule as softResync, applied to hard resyncs.
         */
        public boolean hardResync() {
            boolean retval = true;
            Iterator i;
            i = syncerMap.keySet().iterator();

            while (i.hasNext()) {
                OID key = (OID) i.next();
                TrapSync ts = (TrapSync) syncerMap.get(key);
                if (!ts.hardResync()) {
                    retval = false;
                    }
                }

            return retval;
            }

        /**
         * Passes the same flag to every registered syncer; the map is left as it is.
         */
        public void shutdown(boolean removeActiveAlarms) {
            Iterator i = syncerMap.values().iterator();
            
            while (i.hasNext()) {
                TrapSync ts = (TrapSync) i.next();
                ts.shutdown(removeActiveAlarms);
                }
            }
        }

    /**
     * A null alarm loader marks a generic unit, which gets a dummy syncer that only forwards to
     * nh. Otherwise each call builds a new SDSyncer.
     */
    public TrapSync getSyncer(RID rid, TrapMapper mapper, String ip, SnmpResource snmpResource, NotificationListener nh, AlarmStatusLoader alarmLoader) {
        TrapSync syncer;

        if (alarmLoader == null) {
            if (cat.isDebugEnabled()) {
                cat.debug("Adding DummyTrapSync for generic unit " + ip);
                }

            syncer = new DummyTrapSyncFactory().getSyncer(rid, mapper, ip, snmpResource, nh, null);
            }
        else {
            syncer = new SDSyncer(rid, mapper, ip, snmpResource, nh, alarmLoader);
            }

        return syncer;
        }

    public void init(Properties properties) {
        // The default is "60". A non-numeric value makes the Integer constructor throw
        // NumberFormatException, and the result is unboxed into the int field.
        String value = properties.getProperty("SyncFactory.pollInterval", "60");
        pollInterval = new Integer(value);
        }

    public void startup() {
        }

    public void shutdown() {
        shutdown(true);
        }

    public void shutdown(boolean removeActiveAlarms) {
        }

    public boolean isReady() {
        return true;
        }

    }
