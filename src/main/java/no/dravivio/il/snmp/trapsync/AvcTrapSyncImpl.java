/*
 * Extends the trap syncer so AVC notifications pass through a SyncManager, which uses this object
 * as both its event source and its listener. processNotifications takes AVC notifications out of
 * the incoming list and hands them to the manager, passing the rest to the parent. Connection lost
 * and regained notifications switch the manager's connection state. The manager calls get and
 * getLast to read history entries and the latest sequence number from the managed resource, then
 * delivers events back through handleEvents, which forwards them with sendNotifications. shutdown
 * stops the parent first and then the manager.
 */
package no.dravivio.il.snmp.trapsync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.eventsynch.SyncException;
import no.dravivio.common.eventsynch.SyncListener;
import no.dravivio.common.eventsynch.SyncManager;
import no.dravivio.common.eventsynch.SyncSource;
import no.dravivio.common.eventsynch.Syncable;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;

public class AvcTrapSyncImpl
        extends TrapSyncImpl
        implements SyncSource, SyncListener {

    public static final String ENTRY_CLASS = "no.dravivio.im.common.avc.AvcHistoryEntry";

    public static final String A_LAST_SEQ_ID = "LastSequenceId";

    public static final String A_SEQ_ID = "SequenceId";

    public static final String A_CL_ID = "ClassId";

    public static final String A_INST_ID = "InstanceId";

    public static final String A_CH_TYPE = "ChangeType";

    public static final String A_UDF = "Udf";

    private SyncManager syncManager;

    /**
     * Built once with only the entry class set, and used by getLast to read LastSequenceId.
     */
    private MOID lastSeqMoid = new MOID(ENTRY_CLASS, null, null);

    /**
     * Attributes fetched for each history entry in get; ClassId and InstanceId are removed to
     * build the source MOID, and the rest stay in the notification's attribute list.
     */
    private String[] ENTRY_ATTS = {
        A_SEQ_ID, A_CL_ID, A_INST_ID, A_CH_TYPE, A_UDF
    };

    public AvcTrapSyncImpl(RID rid, TrapMapper mapper, String ip, ManagedResource snmpResource, NotificationListener nh,
                           AlarmStatusLoader alarmLoader, OID oid, int pollInterval) {
        super(rid, mapper, ip, snmpResource, nh, alarmLoader, oid, pollInterval);

        // The manager gets the resource's thread group only when the resource is an
        // AbstractManagedResource; otherwise it is created without one.
        if (snmpResource instanceof AbstractManagedResource) {
            ThreadGroup tGroup = ((AbstractManagedResource) snmpResource).getThreadGroup();
            syncManager = new SyncManager(this, this, "AVC-" + ip, tGroup);
            }
        else {
            syncManager = new SyncManager(this, this, "AVC-" + ip);
            }
        }

    public void shutdown(boolean removeActiveAlarms) {
        super.shutdown(removeActiveAlarms);
        if (syncManager != null) {
            syncManager.shutdown();
            }
        }

    /**
     * Synchronized on this syncer, so batches are handed on one at a time.
     */
    public synchronized void processNotifications(List notifs, boolean outst) {
        List avcNotifs = new ArrayList();
        Iterator iter = notifs.iterator();

        while (iter.hasNext()) {
            Notification notif = (Notification) iter.next();

            switch (notif.getTypeId()) {
                // Management notifications stay in the list, so they update the manager's
                // connection state and also reach the parent's processing.
                case Notification.NT_NE_MGT:
                    final NeMgtNotification neMgt = (NeMgtNotification) notif;

                    // Connection lost sets it and connection regained clears it. Other values
                    // are ignored.
                    switch (neMgt.getMgtNotifType()) {
                        case NeMgtNotification.CONNECTION_LOST:
                            syncManager.setConnectionLost(true, false);

                            break;
                        case NeMgtNotification.CONNECTION_REGAINED:
                            syncManager.setConnectionLost(false, false);

                            break;
                        }

                    break;
                case Notification.NT_AVC:
                    // Removing through the iterator changes the caller's list in place, so the
                    // parent call below never sees the AVC notifications.
                    iter.remove();

                    avcNotifs.add(notif);

                    break;
                }
            }

        // The manager is called only when the batch held at least one AVC notification.
        if (!avcNotifs.isEmpty()) {
            syncManager.handleEvents(avcNotifs, null);
            }

        super.processNotifications(notifs, outst);
        }

    /**
     * Re-reads one history entry by sequence number; for example seqNum 42 queries instance ":42".
     * The result is an AVCNotification whose source is built from the entry's ClassId and
     * InstanceId on this resource. Any failure is raised as a SyncException.
     */
    public Syncable get(long seqNum)
            throws SyncException {
        try {
            ManagedResource mr = getManagedResource();

            if (mr instanceof SnmpResource) {
                // A resource with no adapter cannot be queried, so the fetch fails early and names
                // the resource id.
                if (((SnmpResource) mr).getAdapter() == null) {
                    throw new SyncException("No Adapter for " + mr.getRID());
                    }
                }

            MOID queryMoid = new MOID(ENTRY_CLASS, ":" + seqNum, null);
            AttributeList alist = mr.getAttributes(queryMoid, ENTRY_ATTS);
            Object clObj = alist.removeAttribute(A_CL_ID).getValue();

            // A failed read of ClassId comes back as an Exception value, which is logged as the
            // cause before the SyncException is thrown.
            if ((clObj instanceof Exception) || (clObj == null)) {
                String msg = "Caught throwable when refetching " + seqNum;

                cat.error(msg, (Exception) clObj);
                throw new SyncException(msg);
                }

            String cl = (String) clObj;
            String oid = (String) alist.removeAttribute(A_INST_ID).getValue();
            MOID source = new MOID(cl, oid, mr.getRID());
            return new AVCNotification(source, seqNum, alist);
            }
        catch (CommunicationException ce) {
            SyncException se = new SyncException(ce.getMessage());

            se.initCause(ce);
            throw se;
            }
        catch (SyncException se) {
            throw se;
            }
        catch (Throwable t) {
            String msg = "Caught throwable when refetching " + seqNum;

            cat.error(msg, t);
            throw new SyncException(msg);
            }

        }

    /**
     * Reads LastSequenceId from the resource and returns its Number value as a long; a null value
     * becomes a SyncException.
     */
    public long getLast()
            throws SyncException {
        ManagedResource mr = getManagedResource();

        if (mr instanceof SnmpResource) {
            if (((SnmpResource) mr).getAdapter() == null) {
                throw new SyncException("No Adapter for " + mr.getRID());
                }
            }

        try {
            Object val = mr.getAttribute(lastSeqMoid, A_LAST_SEQ_ID);

            if (val == null) {
                throw new SyncException("Failed obtaining last sequence " + "number from " + getManagedResource().getRID());
                }

            return ((Number) val).longValue();
            }
        catch (CommunicationException ce) {
            SyncException se = new SyncException(ce.getMessage());

            se.initCause(ce);
            throw se;
            }

        }

    /**
     * Events the manager delivers are forwarded unchanged, with a null trs.
     */
    public void handleEvents(List events) {
        sendNotifications(events, null);
        }

    /**
     * Same forwarding, but the caller's trs is passed through.
     */
    public void handleEvents(List events, String trs) {
        sendNotifications(events, trs);
        }

    /**
     * Does nothing, so lost-event reports from the manager have no effect here.
     */
    public void lostEvents(String trs) {
        }

    }
