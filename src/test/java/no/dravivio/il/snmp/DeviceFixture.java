package no.dravivio.il.snmp;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.stub.device.SnmpDevice;

/**
 * Test helper: a device stand-in on a free UDP port of 127.0.0.1, the SnmpFactoryImpl registered
 * as "SnmpFactory", and fast SnmpProperties (short timeout, no retries) for the device.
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

    /** Stops the device. */
    public void stop() {
        device.stop();
    }
}
