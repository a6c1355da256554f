/*
 * Receives SNMP v1 traps over UDP and routes them to listeners by sender address. The constructor
 * opens the transport and starts it, keeping any failure for verify to report later.
 * addTrapListener and removeTrapListener edit a map from address to registrations under that map's
 * lock. processPdu runs on the transport's thread: it copies the registrations for the sender,
 * builds the Trap and queues delivery on one dispatcher thread. shutdown closes the transport,
 * then stops the dispatcher.
 */
package no.dravivio.il.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import no.dravivio.im.common.ComProperties;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Listens for SNMP v1 traps on the properties' TrapPort (on the address TrapAddress, all
 * addresses if not set) and hands each trap, as a TrapEvent with its community, to the listeners
 * registered for the address it came from. Listeners get each trap as a pack of one
 * (trapsReceived, where the -9998 resync trap is handled) on the receiver's own thread.
 */
public class SnmpTrapReceiverImpl implements SnmpTrapReceiver, CommandResponder {
    private static Logger cat = Logger.getLogger("il.snmp.SnmpTrapReceiverImpl");

    /** Property naming the address to listen on; all addresses when not set. */
    public static final String A_TRAPADDRESS = "TrapAddress";

    /** A listener registered for one address. */
    private static class Registration {
        /**
         * Equipment type used to convert the trap's variable values; registering the same listener
         * again replaces it.
         */
        String eqId;
        TrapListener listener;
    }

    /**
     * Keyed by trimmed source address; every access synchronizes on this map, and an address whose
     * list becomes empty is dropped.
     */
    private final Map<String, List<Registration>> listeners = new HashMap<String, List<Registration>>();
    private final SnmpValueConverter converter = new SnmpValueConverterImpl(null);
    /**
     * With startTime, gives each trap an id such as "5000-3" for the third trap after a start time
     * of 5000, since incrementAndGet returns 1 first.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final long startTime = System.currentTimeMillis();
    private final ExecutorService dispatcher;
    private final String listenAddress;
    private Snmp snmp;
    /**
     * Kept rather than thrown, so construction succeeds and verify can report the cause.
     */
    private IOException startError;

    /** Starts listening on the trap port and address the settings give. */
    public SnmpTrapReceiverImpl(ComProperties settings) {
        int port = settings.getInt(SnmpProperties.A_TRAPPORT, SnmpConstants.DEFAULT_TRAPPORT);
        Object host = settings.get(A_TRAPADDRESS);
        listenAddress = (host == null ? "0.0.0.0" : host.toString().trim()) + "/" + port;
        // One thread keeps traps in arrival order and keeps slow listeners off the transport
        // thread; as a daemon thread it does not keep the JVM alive.
        dispatcher = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "TrapDispatcher-" + port);
            t.setDaemon(true);
            return t;
        });
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(listenAddress)));
            snmp.addCommandResponder(this);
            // Starts the transport's receive thread, from which processPdu is called.
            snmp.listen();
            cat.info("Listening for traps on " + listenAddress);
        } catch (IOException e) {
            startError = e;
            cat.error("Cannot listen for traps on " + listenAddress, e);
        }
    }

    /** Throws when the receiver could not start listening or is no longer listening. */
    public void verify() throws Exception {
        if (startError != null) {
            throw new Exception("Trap receiver cannot listen on " + listenAddress + ": "
                                + startError.getMessage(), startError);
        }
        boolean listening = false;
        // Counts as listening if any transport mapping of the dispatcher reports it.
        for (org.snmp4j.TransportMapping<?> t : snmp.getMessageDispatcher().getTransportMappings()) {
            listening |= t.isListening();
        }
        if (!listening) {
            throw new Exception("Trap receiver is not listening on " + listenAddress);
        }
    }

    public void addTrapListener(String ip, String eqId, TrapListener l) {
        // A null address or listener is ignored without error.
        if (ip == null || l == null) {
            return;
        }
        synchronized (listeners) {
            List<Registration> regs = listeners.get(ip.trim());
            if (regs == null) {
                regs = new ArrayList<Registration>();
                listeners.put(ip.trim(), regs);
            }
            // The same listener object at the same address only has its equipment type replaced,
            // so it never gets a trap twice.
            for (Registration r : regs) {
                if (r.listener == l) {
                    r.eqId = eqId;
                    return;
                }
            }
            Registration r = new Registration();
            r.eqId = eqId;
            r.listener = l;
            regs.add(r);
        }
    }

    public void removeTrapListener(String ip, TrapListener l) {
        synchronized (listeners) {
            Iterator<Map.Entry<String, List<Registration>>> it = listeners.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<Registration>> e = it.next();
                // A null ip matches every address; otherwise it is trimmed as in addTrapListener.
                if (ip == null || e.getKey().equals(ip.trim())) {
                    e.getValue().removeIf(r -> r.listener == l);
                    if (e.getValue().isEmpty()) {
                        it.remove();
                    }
                }
            }
        }
    }

    public void shutdown() {
        try {
            if (snmp != null) {
                snmp.close();
            }
        } catch (IOException e) {
            cat.warn("Closing trap receiver", e);
        }
        // Deliveries already queued still run, but no new ones are accepted.
        dispatcher.shutdown();
    }

    /** Turns a received v1 trap into a TrapEvent for the listeners of its source address. */
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU pdu = event.getPDU();
        // Only v1 trap PDUs are handled; any other PDU is left unprocessed for other responders.
        if (!(pdu instanceof PDUv1) || pdu.getType() != PDU.V1TRAP) {
            if (cat.isDebugEnabled()) {
                cat.debug("Ignoring PDU from " + event.getPeerAddress() + ": " + pdu);
            }
            return;
        }
        event.setProcessed(true);
        PDUv1 v1 = (PDUv1) pdu;
        Address peer = event.getPeerAddress();
        // The sender's IP without its port, the same form as the registered addresses.
        String source = (peer instanceof IpAddress)
            ? ((IpAddress) peer).getInetAddress().getHostAddress() : String.valueOf(peer);
        int port = (peer instanceof TransportIpAddress) ? ((TransportIpAddress) peer).getPort() : 0;
        final List<Registration> regs;
        synchronized (listeners) {
            List<Registration> l = listeners.get(source);
            // Copied under the lock so the dispatcher iterates a fixed list while registrations
            // change.
            regs = l == null ? null : new ArrayList<Registration>(l);
        }
        if (regs == null || regs.isEmpty()) {
            cat.debug("No listener for trap from " + source);
            return;
        }
        // With several listeners on one address, only the first registration's equipment type
        // drives value conversion.
        String eqId = regs.get(0).eqId;
        String[] oids = new String[v1.size()];
        Object[] values = new Object[v1.size()];
        for (int i = 0; i < oids.length; i++) {
            VariableBinding vb = v1.get(i);
            oids[i] = vb.getOid().toDottedString();
            values[i] = converter.convertToJava(eqId, vb);
        }
        // The agent address carried inside the v1 PDU, which may differ from the UDP sender.
        String agent = v1.getAgentAddress() == null ? null
            : v1.getAgentAddress().getInetAddress().getHostAddress();
        Trap trap = new Trap(v1.getGenericTrap(), v1.getSpecificTrap(), agent, source, oids, values,
                             new Date(), port, startTime + "-" + sequence.incrementAndGet());
        if (v1.getEnterprise() != null) {
            trap.setEnterprise(v1.getEnterprise().toDottedString());
        }
        // Decoded with the platform default charset; null when the event has no security name.
        byte[] community = event.getSecurityName();
        final TrapEvent trapEvent = new TrapEvent(trap, community == null ? null : new String(community));
        dispatcher.execute(() -> {
            for (Registration r : regs) {
                // Each listener's failure is caught and logged, so the other listeners still get
                // the trap and the dispatcher thread keeps running.
                try {
                    r.listener.trapsReceived(java.util.Collections.singletonList(trapEvent));
                } catch (Throwable t) {
                    cat.error("Trap listener failed on " + trapEvent, t);
                }
            }
        });
    }
}
