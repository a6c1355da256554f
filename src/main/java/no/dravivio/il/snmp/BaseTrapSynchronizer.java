package no.dravivio.il.snmp;

import java.util.Calendar;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.StateChangeNotification;

import org.apache.log4j.Category;

/**
 * Replays the loader's current alarms to a listener on a separate thread, then reports the element
 * as in synch and connected.
 */
public class BaseTrapSynchronizer implements TrapSynchronizer, Runnable {
    private static Category cat = Category.getInstance("mgt.snmp.TrapSynchronizer");
    private SnmpAdapter adapter;
    private RID rid;
    private NotificationListener listener;
    private SequenceNumberGenerator seqNrGenerator;
    private AlarmStatusLoader alarmLoader = null;
    /**
     * Lock for the handoff between synchronizeTraps and the worker thread's run.
     */
    private Object notifier = new Object();
    /** Set by run once it has copied the parameters; synchronizeTraps waits for it. */
    private boolean taken;

    public BaseTrapSynchronizer() {
        seqNrGenerator = SequenceNumberGenerator.getInstance();
    }

    public BaseTrapSynchronizer(AlarmStatusLoader alarmLoader) {
        this();
        setAlarmLoader(alarmLoader);

    }

    public AlarmStatusLoader getAlarmLoader() {
        return alarmLoader;
    }

    public void setAlarmLoader(AlarmStatusLoader alarmLoader) {
        this.alarmLoader = alarmLoader;
    }

    public String getSynchronizerName() {
        return "BaseTrapSynchronizer";
    }
    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {

            SnmpAdapter lAdapter;
            RID lRid;
            NotificationListener lListener;
            // Copies the fields under the lock before notifying. A later synchronizeTraps call may
            // then overwrite the fields without affecting this run.
            synchronized (notifier) {
                lAdapter = adapter;
                lRid = rid;
                lListener = listener;
                taken = true;
                notifier.notify();
            }
            startSynchronize(lAdapter, lRid, lListener);
        }
        catch (Exception ex) {
            cat.error("run: got exception", ex);
        }
    }

    /**
     * Starts a thread that passes the current alarms from the alarm loader
     * to the given listener, followed by a state change notification telling
     * that the element is in synch and connected.
     * Waits until the thread has taken over the parameters.
     *
     * @param   adapter     a SnmpAdapter to refer to.
     * @param   rid         the resource the alarms belong to.
     * @param   listener    callback for reply, probably notificationHandler.
     */
    public synchronized void synchronizeTraps(SnmpAdapter adapter, RID rid, NotificationListener listener) {
        // All three arguments are required; otherwise nothing is started and the call returns.
        if (adapter == null || rid == null || listener == null) {
            cat.error("Unable to syncronize alarms. Some input parameter was null");
            return;
        }
        this.adapter = adapter;
        this.rid = rid;
        this.listener = listener;
        // The thread is started while notifier is held. run cannot enter its block until wait
        // releases the lock, so the notify cannot be lost. An interrupt does not end the wait
        // before run has taken the parameters; it is kept for the caller.
        synchronized (notifier) {
            Thread t = new Thread(this, getSynchronizerName());
            taken = false;
            t.start();
            boolean interrupted = false;
            while (!taken) {
                try {
                    notifier.wait();
                }
                catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Requires alarmLoader to be set; a failure is only logged by run. Alarms go out in batches of
     * 10. The InSynch/Connected notification is always sent last, even when the loader returns no
     * iterator.
     */
    private void startSynchronize(SnmpAdapter adapter, RID rid, NotificationListener listener) {

        //build alarm list
        AxxIterator iterator = alarmLoader.getCurrentAlarms();
        // simple array implementation
        while (iterator != null && iterator.hasNext()) {
            Object[] currentAlarms = iterator.next_n(10);
            if (currentAlarms != null) {
                for (int i = 0; i < currentAlarms.length; i++) {
                    Notification alarm = (Notification) currentAlarms[i];
                    if (cat.isDebugEnabled()) {
                        cat.debug("Sending alarm to listener");
                    }
                    listener.handleNotification(alarm, null);
                }
            }
        }
        AttributeList attrList = new AttributeList();
        Attribute isInSynch = new Attribute("InSynch", true);
        Attribute isConnected = new Attribute("Connected", true);

        attrList.add(isInSynch);
        attrList.add(isConnected);
        //send up synch done notification
        long seq = seqNrGenerator.getSequnceNumber();

        MOID theSource = new MOID(alarmLoader.getEqClassname(), alarmLoader.getEqOID(), rid);
        StateChangeNotification scn = new StateChangeNotification(theSource, seq, attrList);
        // Both timestamps come from the local clock at send time.
        scn.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
        scn.setNeTimeStamp(Calendar.getInstance().getTime().getTime());
        listener.handleNotification(scn, null);
    }
}
