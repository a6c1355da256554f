package no.dravivio.il.snmp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.stub.device.SnmpDevice;
import no.dravivio.stub.host.SnmpHost;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Test helper: a device stand-in on a free UDP port of 127.0.0.1, the SnmpFactoryImpl registered
 * as "SnmpFactory", and fast SnmpProperties (short timeout, no retries) for the device; traps
 * the device sends to the trap port, and host commands run against the device.
 */
public class DeviceFixture {

    /** The default data file, relative to the tests' working directory bin/. */
    public static final String MIB2_DATA = "../stubs/data/mib2-device.txt";
    /** The device's community. */
    public static final String COMMUNITY = "public";

    /** The device stand-in. */
    public final SnmpDevice device;
    /** The device's UDP port. */
    public final int port;
    /** A free UDP port for the trap receiver. */
    public final int trapPort;

    /** Starts a device serving the MIB-II data file. */
    public DeviceFixture() throws IOException {
        this(MIB2_DATA);
    }

    /** Starts a device serving the given data file. */
    public DeviceFixture(String dataFile) throws IOException {
        port = freeUdpPort();
        trapPort = freeUdpPort();
        device = new SnmpDevice(port, COMMUNITY, new File(dataFile));
        device.start();
        ServiceLocator sl = ServiceLocator.getInstance();
        if (sl.lookup(SnmpFactoryImpl.NAME, false) == null) {
            sl.register(SnmpFactoryImpl.NAME, new SnmpFactoryImpl());
        }
    }

    /** Returns a free UDP port on 127.0.0.1. */
    public static int freeUdpPort() throws IOException {
        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** Returns new properties for the device: its port, the trap port, 500 ms timeout, no retry. */
    public SnmpProperties props() {
        SnmpProperties p = new SnmpProperties("127.0.0.1", COMMUNITY, 0, 500);
        p.put(SnmpProperties.A_PORT, Integer.valueOf(port));
        p.setTrapPort(trapPort);
        p.put(SnmpProperties.A_PING_TIMEOUT, Integer.valueOf(500));
        p.put(SnmpProperties.A_PING_RETRIES, Integer.valueOf(0));
        return p;
    }

    /** Returns the registered factory. */
    public static SnmpFactory factory() {
        return (SnmpFactory) ServiceLocator.getInstance().lookup(SnmpFactoryImpl.NAME, true);
    }

    /** The device's resource id, as the host loads it. */
    public RID rid() {
        return new RID("127.0.0.1:" + port);
    }

    /**
     * Loads the device with the properties as the host does: creates its Alarms bean, then loads it
     * through SnmpEqLoader; returns its resource or null.
     */
    public SnmpResource load(SnmpProperties props) {
        ((ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true))
            .create(new MOID("no.dravivio.im.Alarms", "alarms", rid()), null, null);
        new SnmpEqLoader(props, rid()).load();
        return (SnmpResource) ((MBeanContainer) ServiceLocator.getInstance()
            .lookup("MBeanContainer", true)).getMResource(rid());
    }

    /**
     * Drops the shared trap receiver, so that the next adapter makes one on its own trap port.
     */
    public static void dropTrapReceiver() {
        if (AbstractSnmpAdapter.trapReceiver != null) {
            AbstractSnmpAdapter.trapReceiver.shutdown();
            AbstractSnmpAdapter.trapReceiver = null;
        }
    }

    /** Sends a v1 trap with the variables from the address source to the trap port. */
    public void sendTrap(String source, String community, String enterprise, int generic,
                         int specific, VariableBinding... vbs) throws IOException {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(source + "/0")));
        try {
            PDUv1 pdu = new PDUv1();
            pdu.setType(PDU.V1TRAP);
            pdu.setEnterprise(new OID(enterprise));
            pdu.setAgentAddress(new IpAddress(source));
            pdu.setGenericTrap(generic);
            pdu.setSpecificTrap(specific);
            pdu.addAll(vbs);
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                new UdpAddress("127.0.0.1/" + trapPort), new OctetString(community));
            target.setVersion(SnmpConstants.version1);
            snmp.send(pdu, target);
        } finally {
            snmp.close();
        }
    }

    /** Runs one host command (SnmpHost.run) against the device; returns the lines printed. */
    public List<String> host(String... command) throws Exception {
        String[] args = new String[command.length + 2];
        args[0] = "127.0.0.1:" + port;
        args[1] = COMMUNITY;
        System.arraycopy(command, 0, args, 2, command.length);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        SnmpHost.run(args, new PrintStream(buf, true));
        return Arrays.asList(buf.toString().split("\n"));
    }

    /** Stops the device. */
    public void stop() {
        device.stop();
    }
}
