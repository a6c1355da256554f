/*
 * Tracks the connection state of one network element reachable over several IP addresses and turns
 * ping results into connection and reboot events on the adapter. ipAddresses maps each address to
 * whether it is believed reachable, and pingers holds the NEPinger registered for each address
 * with the ping handler shared by all instances. setIp, addIp and removeIp maintain the addresses,
 * setPingEnabled registers or drops pingers, and handlePingReport updates the flags and fires
 * events.
 */
package no.dravivio.il.snmp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.as.SingletonRegister;
import no.dravivio.common.netw.PingHandler;
import no.dravivio.common.netw.PingReport;

public class NeStatusHandler {
    private AbstractSnmpAdapter adapter;

    public static final int UNKNOWN = -1;

    /**
     * Ping interval in milliseconds given to each pinger created afterwards; the constructor
     * replaces it with the PingInterval config value, which must parse as an integer.
     */
    public int PING_INTERVAL = 60000;


    private Map ipAddresses = new HashMap();
    private Map pingers = new HashMap();

    /**
     * Static, so all handlers share one ping handler, added to the singleton register when the
     * class loads.
     */
    private static PingHandler pingHandler = new SnmpPingHandler();
    private boolean isConnected = true;
    private boolean isPinging = false;

    public final static int CONNECTION_UNKNOWN = -1;
    public final static int CONNECTION_OK = 2;
    public final static int CONNECTION_LOST = 1;

    /**
     * The sysTime is measured in 0,01 second (10 ms). Whereas the internal
     * time is measured in milli seconds. 100 == 1 second
     */
    private static final long UNCERTAINTY_EXPECTED_SYSTIME = 16 * 1000;

    /**
     * Uptime and local time of the last connected report from any address of this handler;
     * isRebooted compares the next report against them.
     */
    private long lastInternalTime = -1L;
    private long lastSysTime = -1;

    /**
     * Overall result last computed; once false, isConnected returns false without probing until a
     * report with an existing route sets it back.
     */
    private boolean lastConnStatus = true;

    static {
        SingletonRegister.getInstance().add(pingHandler);
    }

    public NeStatusHandler(AbstractSnmpAdapter adapter) {
        this.adapter = adapter;
        if (adapter.getConfig() != null) {
            Object pingInterval = adapter.getConfig().get("PingInterval");
            if (pingInterval != null) {
                PING_INTERVAL = Integer.parseInt((String) pingInterval);
            }
        }
    }


    public boolean isConnected() {
        if (isConnected == false) {
            lastConnStatus = false;
        }
        if (lastConnStatus == true) {
            // A copy is iterated while flags in ipAddresses are written. The loop stops at the
            // first address whose pinger answers, marking failing ones false. Example: A and B
            // both true, A fails and B answers, so A becomes false and the result is true; with no
            // address marked true the result is false.
            Map ips = new HashMap();
            ips.putAll(ipAddresses);
            boolean result = false;

            //retry pinging of IP_addresses that are connected

            Iterator iter = ips.keySet().iterator();

            while (result == false && iter.hasNext()) {
                String ip = (String) iter.next();

                if ((Boolean) ipAddresses.get(ip)) {
                    NEPinger pinger = (NEPinger) pingers.get(ip);

                    if (pinger == null) {
                        pinger = adapter.createNEPinger(ip);
                    }

                    result = pinger.isConnected();

                    if (result == false) {
                        ipAddresses.put(ip, result);
                    }
                    pinger.cancel();
                }
            }
            lastConnStatus = result;
        }
        return lastConnStatus;
    }

    public boolean isPinging() {
        return isPinging;
    }

    public Map getPingers() {
        return pingers;
    }

    public void setPingEnabled(boolean setEnabled) {
        // Acts only on a change of state: disabling unregisters and drops every pinger, enabling
        // creates and registers a pinger for each address that has none.
        if ((isPinging == true) && (setEnabled == false)) {
            //disable polling
            Iterator iter = pingers.values().iterator();
            while (iter.hasNext()) {
                NEPinger pinger = (NEPinger) iter.next();

                pingHandler.removeDevice(pinger);
            }
            pingers.clear();
        }
        else if ((isPinging == false) && (setEnabled == true)) {
            //start polling

            Iterator iter = ipAddresses.keySet().iterator();
            while (iter.hasNext()) {
                String ip = (String) iter.next();
                if (ip != null) {
                    NEPinger pinger = (NEPinger) pingers.get(ip);

                    if (pinger == null) {
                        pinger = adapter.createNEPinger(ip);
                        pinger.setInterval(PING_INTERVAL);
                        pingHandler.addDevice(pinger);
                        pingers.put(ip, pinger);
                    }
                }
            }
        }

        isPinging = setEnabled;
    }

    public void handlePingReport(PingReport report) {
        String ip = report.getIp();
        boolean connected = report.isConnected();
        Boolean lastConn = (Boolean) ipAddresses.get(ip);

        // A report for an IP no longer tracked unregisters its pinger and drops it from pingers.
        if (lastConn == null) {
            //ip address has been removed, also remove from pingers
            NEPinger pinger = (NEPinger) pingers.remove(ip);

            if (pinger != null) {
                pingHandler.removeDevice(pinger);
            }

            return;
        }

        if (lastConn.booleanValue() != connected) {
            //update local status
            ipAddresses.put(ip, connected);
        }

        // The reboot check runs before lastSysTime and lastInternalTime are overwritten, since it
        // compares against the previous report; a disconnected report leaves both as they were.
        if (connected) {
            reportConnectivity(report.getIp(), existRoute());
            reportReboot(report);
            lastSysTime = report.getSysUpTime();
            lastInternalTime = report.getInternalTime();
        }
        else {
            // existRoute passes on whether any address is still reachable, so one lost address
            // among reachable ones fires no event.
            reportConnectivity(report.getIp(), existRoute());
        }
    }

    /**
     * Update the password configuration for the NE, and also update any
     * pinger associated with a specific IP-address
     * @param community The password configuration for the NE
     */
    protected void setCommunity(String ip, String community) {
        NEPinger p = (NEPinger) pingers.get(ip);

        if (null != p) {
            p.clearOutstanding();
            // Retries and timeout are kept and outstanding requests cleared before the new
            // community applies; an address with no pinger is left alone.
            p.setConfig(ip, community, p.getRetries(), p.getTimeout());
        }
    }

    private boolean reportReboot(PingReport report) {
        if (isRebooted(report)) {
            ConnectionMgtEvent event = new ConnectionMgtEvent(report.getIp(), ConnectionMgtEvent.REBOOT);
            adapter.fireConnectionMgtChange(event);
            return true;
        }

        return false;
    }

    private boolean isRebooted(PingReport report) {
        /** The sysTime is measured in 0,01 second (10 ms). The internal time
         * difference is converted from milli seconds into the same unit. */
        boolean reboot = false;
        if (report.isConnected()) {
            long sysUpTime = report.getSysUpTime();
            long lastInternal = lastInternalTime;
            long lastSys = lastSysTime;
            long internalTime = report.getInternalTime();
            // Example: lastSys 100000, lastInternal 5000000 ms, internalTime 5060000 ms gives
            // expSys 106000; a reported uptime of 500 differs by 105500, above the limit of 1600
            // (16 s), so a reboot is reported, while 106500 differs by 500 and is not.
            long expSys = lastSys + ((internalTime - lastInternal) / 10);
            long diff = Math.abs(expSys - sysUpTime);

            // Before any connected report, lastInternal is -1 and no reboot is reported.
            reboot = (lastInternal != -1L) && (diff > UNCERTAINTY_EXPECTED_SYSTIME / 10);

        }

        return reboot;
    }

    private boolean reportConnectivity(String ip, boolean connected) {
        // lastConnStatus always takes the new value, but an event fires only when it differs from
        // isConnected, carrying CONNECTION_OK or CONNECTION_LOST and the address of the report.
        lastConnStatus = connected;
        if (connected != isConnected) {
            //connection status has changed
            isConnected = connected;

            int type = connected ? CONNECTION_OK : CONNECTION_LOST;

            ConnectionMgtEvent event = new ConnectionMgtEvent(ip, type);
            adapter.fireConnectionMgtChange(event);
            return true;
        }

        return false;
    }

    /**
     * Returns valid ip-address for normal communication with NE.
     */
    public String availableIp() {
        // Returns the first address marked true in the map's iteration order, which HashMap does
        // not fix; null if none is reachable.
        Iterator iter = ipAddresses.keySet().iterator();

        while (iter.hasNext()) {
            String ip = (String) iter.next();

            if ((Boolean) ipAddresses.get(ip)) {
                return ip;
            }
        }

        return null;
    }

    private boolean existRoute() {
        Iterator iter = ipAddresses.keySet().iterator();

        while (iter.hasNext()) {
            String ip = (String) iter.next();

            if ((Boolean) ipAddresses.get(ip)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Addresses missing from the collection leave ipAddresses only; their pingers remain until a
     * report for them arrives. New addresses start as reachable, existing ones keep their flag,
     * and no pinger is created here.
     */
    public void setIp(Collection collection) {
        //remove ip-address not in list
        Iterator iter = ipAddresses.keySet().iterator();

        while (iter.hasNext()) {
            String ip = (String) iter.next();

            if (!collection.contains(ip)) {
                iter.remove();
            }
        }

        //add ip-addresses not in list
        Iterator iter1 = collection.iterator();

        while (iter1.hasNext()) {
            String ip = (String) iter1.next();

            if (!ipAddresses.containsKey(ip)) {
                ipAddresses.put(ip, Boolean.TRUE);
            }
        }
    }

    public void addIp(String ip) {
        // A new address starts as reachable; while pinging it also gets a pinger with the current
        // interval, registered with the shared handler.
        if (!ipAddresses.containsKey(ip)) {
            ipAddresses.put(ip, Boolean.TRUE);
        }

        if (isPinging) {
            NEPinger pinger = (NEPinger) pingers.get(ip);

            if (pinger == null) {
                pinger = adapter.createNEPinger(ip);
                pinger.setInterval(PING_INTERVAL);
                pingHandler.addDevice(pinger);
                pingers.put(ip, pinger);
            }
        }
    }

    public void removeIp(String ip) {
        ipAddresses.remove(ip);

        // The pinger is unregistered from the handler and dropped, so a re-added ip gets a new one.
        NEPinger pinger = (NEPinger) pingers.remove(ip);

        if (pinger != null) {
            pingHandler.removeDevice(pinger);
        }
    }

    public static void dispose() {
    }
}
