/**
 * Stand-in for a managed SNMP device: a small SNMP v1/v2c agent on 127.0.0.1 serving an OID table
 * loaded from a text data file (see stubs/data/mib2-device.txt for the format).
 */
package no.dravivio.stub.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.TableUtils;

/**
 * A small SNMP v1/v2c agent on a UDP port of 127.0.0.1. It answers GET, GETNEXT, GETBULK and SET
 * for the objects of its data file, keeps sysUpTime.0 live, creates rows by RowStatus
 * createAndGo(4) and removes them by destroy(6), and answers only its own community.
 */
public class SnmpDevice implements CommandResponder {

    /** sysUpTime.0, served live as the time since {@link #start()}. */
    public static final OID SYS_UP_TIME = new OID("1.3.6.1.2.1.1.3.0");

    private static final int CREATE_AND_GO = 4;
    private static final int DESTROY = 6;

    /** One object instance, or (in {@link #columns}) a read-create column declaration. */
    private static class Obj {
        Variable value;
        boolean writable;
        boolean rowStatus;

        Obj(Variable value, boolean writable, boolean rowStatus) {
            this.value = value;
            this.writable = writable;
            this.rowStatus = rowStatus;
        }
    }

    private final int port;
    private final OctetString community;
    private final TreeMap<OID, Obj> table = new TreeMap<OID, Obj>();
    private final TreeMap<OID, Obj> columns = new TreeMap<OID, Obj>();
    private long startTime = System.currentTimeMillis();
    private Snmp snmp;

    /**
     * Creates the device and loads its data file.
     *
     * @param port the UDP port on 127.0.0.1
     * @param community the only community it answers
     * @param data the data file
     * @throws IOException if the data file cannot be read or has a bad line
     */
    public SnmpDevice(int port, String community, File data) throws IOException {
        this.port = port;
        this.community = new OctetString(community);
        load(data);
        if (!table.containsKey(SYS_UP_TIME)) {
            table.put(SYS_UP_TIME, new Obj(new TimeTicks(0), false, false));
        }
    }

    /** Reads lines of {@code <oid> <type> <access> <value>}; access rc declares a column. */
    private void load(File data) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(data));
        try {
            String line;
            int no = 0;
            while ((line = in.readLine()) != null) {
                no++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+", 4);
                try {
                    OID oid = new OID(f[0]);
                    String type = f[1].toUpperCase();
                    boolean rowStatus = type.equals("ROWSTATUS");
                    if (f[2].equals("rc")) {
                        columns.put(oid, new Obj(value(type, null), true, rowStatus));
                    } else if (f[2].equals("ro") || f[2].equals("rw")) {
                        Variable v = value(type, f.length > 3 ? f[3] : "");
                        table.put(oid, new Obj(v, f[2].equals("rw"), rowStatus));
                    } else {
                        throw new IllegalArgumentException("access must be ro, rw or rc");
                    }
                } catch (RuntimeException e) {
                    throw new IOException(data + ":" + no + ": bad line '" + line + "': " + e);
                }
            }
        } finally {
            in.close();
        }
    }

    /** Makes a value of a data file type from text (or an empty one when text is null). */
    private static Variable value(String type, String text) {
        int syntax;
        if (type.equals("INTEGER") || type.equals("ROWSTATUS")) {
            syntax = SMIConstants.SYNTAX_INTEGER;
        } else if (type.equals("STRING")) {
            syntax = SMIConstants.SYNTAX_OCTET_STRING;
        } else if (type.equals("OID")) {
            syntax = SMIConstants.SYNTAX_OBJECT_IDENTIFIER;
        } else if (type.equals("IPADDRESS")) {
            syntax = SMIConstants.SYNTAX_IPADDRESS;
        } else if (type.equals("COUNTER")) {
            syntax = SMIConstants.SYNTAX_COUNTER32;
        } else if (type.equals("GAUGE")) {
            syntax = SMIConstants.SYNTAX_GAUGE32;
        } else if (type.equals("TIMETICKS")) {
            syntax = SMIConstants.SYNTAX_TIMETICKS;
        } else {
            throw new IllegalArgumentException("unknown type " + type);
        }
        Variable v = AbstractVariable.createFromSyntax(syntax);
        if (text != null) {
            ((AssignableFromString) v).setValue(text);
        }
        return v;
    }

    /**
     * Starts listening on 127.0.0.1 at the port; sysUpTime counts from here.
     *
     * @throws IOException if the port cannot be bound
     */
    public synchronized void start() throws IOException {
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)));
        snmp.addCommandResponder(this);
        startTime = System.currentTimeMillis();
        snmp.listen();
    }

    /** Stops listening and frees the port. */
    public void stop() {
        Snmp s;
        synchronized (this) {
            s = snmp;
            snmp = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // the port is given up anyway
            }
        }
    }

    /**
     * Changes (or adds, read-only) an object instance on the device; a null value removes it.
     * Setting sysUpTime.0 moves the live clock to that value.
     *
     * @param oid the numeric instance OID
     * @param value the new value, or null
     */
    public synchronized void set(String oid, Variable value) {
        OID o = new OID(oid);
        Obj obj = table.get(o);
        if (value == null) {
            table.remove(o);
        } else if (o.equals(SYS_UP_TIME)) {
            startTime = System.currentTimeMillis() - value.toLong() * 10;
        } else if (obj != null) {
            obj.value = value;
        } else {
            table.put(o, new Obj(value, false, false));
        }
    }

    /**
     * Gets the value of an object instance on the device.
     *
     * @param oid the numeric instance OID
     * @return the value, or null if the device has no such instance
     */
    public synchronized Variable get(String oid) {
        return read(new OID(oid));
    }

    /** The current value of an instance, null if missing. */
    private Variable read(OID oid) {
        Obj obj = table.get(oid);
        if (obj == null) {
            return null;
        }
        if (oid.equals(SYS_UP_TIME)) {
            return new TimeTicks((System.currentTimeMillis() - startTime) / 10);
        }
        return (Variable) obj.value.clone();
    }

    /** The binding of the next instance after oid, or endOfMibView. */
    private VariableBinding next(OID oid) {
        OID n = table.higherKey(oid);
        return n == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(n, read(n));
    }

    /** Answers a request of its community; others get no answer. */
    public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> e) {
        PDU req = e.getPDU();
        int mp = e.getMessageProcessingModel();
        boolean v1 = mp == MessageProcessingModel.MPv1;
        if (req == null || (!v1 && mp != MessageProcessingModel.MPv2c)
                || !Arrays.equals(community.getValue(), e.getSecurityName())) {
            return;
        }
        List<VariableBinding> out = new ArrayList<VariableBinding>();
        int[] err = {0, 0};
        List<? extends VariableBinding> in = req.getVariableBindings();
        switch (req.getType()) {
        case PDU.GET:
            for (int i = 0; i < in.size() && err[0] == 0; i++) {
                OID oid = in.get(i).getOid();
                Variable v = read(oid);
                if (v == null && v1) {
                    err = new int[] {PDU.noSuchName, i + 1};
                }
                out.add(new VariableBinding(oid, v == null ? Null.noSuchInstance : v));
            }
            break;
        case PDU.GETNEXT:
            for (int i = 0; i < in.size() && err[0] == 0; i++) {
                VariableBinding vb = next(in.get(i).getOid());
                if (vb.getVariable().isException() && v1) {
                    err = new int[] {PDU.noSuchName, i + 1};
                }
                out.add(vb);
            }
            break;
        case PDU.GETBULK:
            if (v1) {
                return;
            }
            bulk(in, Math.max(0, req.getNonRepeaters()), Math.max(0, req.getMaxRepetitions()), out,
                    e.getMaxSizeResponsePDU() - 100);
            break;
        case PDU.SET:
            err = set(in);
            if (v1 && err[0] != 0) {
                err[0] = err[0] == PDU.notWritable || err[0] == PDU.noCreation ? PDU.noSuchName : PDU.badValue;
            }
            break;
        default:
            return;
        }
        PDU resp = (PDU) req.clone();
        resp.setType(PDU.RESPONSE);
        resp.setErrorStatus(err[0]);
        resp.setErrorIndex(err[1]);
        resp.setVariableBindings(err[0] != 0 || req.getType() == PDU.SET ? in : out);
        e.setProcessed(true);
        try {
            e.getMessageDispatcher().returnResponsePdu(mp, e.getSecurityModel(), e.getSecurityName(),
                    e.getSecurityLevel(), resp, e.getMaxSizeResponsePDU(), e.getStateReference(),
                    new StatusInformation());
        } catch (Exception ex) {
            System.err.println("SnmpDevice: response not sent: " + ex);
        }
    }

    /** GETBULK: the non-repeaters once, then the rest in rounds, within maxSize bytes. */
    private void bulk(List<? extends VariableBinding> in, int nonRep, int maxRep,
            List<VariableBinding> out, int maxSize) {
        nonRep = Math.min(nonRep, in.size());
        for (int i = 0; i < nonRep; i++) {
            out.add(next(in.get(i).getOid()));
        }
        List<OID> last = new ArrayList<OID>();
        for (int i = nonRep; i < in.size(); i++) {
            last.add(in.get(i).getOid());
        }
        for (int r = 0; r < maxRep && !last.isEmpty(); r++) {
            boolean allEnd = true;
            for (int i = 0; i < last.size(); i++) {
                VariableBinding vb = next(last.get(i));
                out.add(vb);
                last.set(i, vb.getOid());
                allEnd &= vb.getVariable().isException();
                if (PDU.getBERLength(out) > maxSize) {
                    out.remove(out.size() - 1);
                    return;
                }
            }
            if (allEnd) {
                break;
            }
        }
    }

    /** The read-create column an instance belongs to, or null. */
    private OID columnOf(OID oid) {
        OID c = columns.floorKey(oid);
        while (c != null && !(oid.startsWith(c) && oid.size() > c.size())) {
            c = columns.lowerKey(c);
        }
        return c;
    }

    /** The row key (entry OID and index) of an instance of a column, as a string. */
    private static String rowKey(OID column, OID oid) {
        return new OID(column.getValue(), 0, column.size() - 1) + "|" + new OID(oid.getValue(), column.size(), oid.size() - column.size());
    }

    /** SET: checks every binding first, then applies all; returns {error status, index}. */
    private int[] set(List<? extends VariableBinding> in) {
        Set<String> created = new HashSet<String>();
        for (VariableBinding vb : in) {
            OID c = table.containsKey(vb.getOid()) ? null : columnOf(vb.getOid());
            if (c != null && columns.get(c).rowStatus && isInt(vb.getVariable(), CREATE_AND_GO)) {
                created.add(rowKey(c, vb.getOid()));
            }
        }
        for (int i = 0; i < in.size(); i++) {
            OID oid = in.get(i).getOid();
            Variable v = in.get(i).getVariable();
            Obj obj = table.get(oid);
            OID c = obj == null ? columnOf(oid) : null;
            int status = 0;
            if (obj == null && c == null) {
                status = PDU.noCreation;
            } else if (obj != null && !obj.writable) {
                status = PDU.notWritable;
            } else if (v.getSyntax() != (obj != null ? obj : columns.get(c)).value.getSyntax()) {
                status = PDU.wrongType;
            } else if (obj != null && obj.rowStatus) {
                int s = v.toInt();
                status = s == CREATE_AND_GO || s == TableUtils.ROWSTATUS_CREATEANDWAIT ? PDU.inconsistentValue
                    : s < TableUtils.ROWSTATUS_ACTIVE || s > DESTROY ? PDU.wrongValue : 0;
            } else if (obj == null && columns.get(c).rowStatus) {
                status = v.toInt() == CREATE_AND_GO || v.toInt() == DESTROY ? 0 : PDU.inconsistentValue;
            } else if (obj == null && !created.contains(rowKey(c, oid))) {
                status = PDU.noCreation;
            }
            if (status != 0) {
                return new int[] {status, i + 1};
            }
        }
        for (VariableBinding vb : in) {
            Obj obj = table.get(vb.getOid());
            if (obj != null && obj.rowStatus && isInt(vb.getVariable(), DESTROY)) {
                destroy(vb.getOid());
            } else if (obj != null) {
                obj.value = vb.getVariable();
            } else {
                OID c = columnOf(vb.getOid());
                if (!columns.get(c).rowStatus) {
                    table.put(vb.getOid(), new Obj(vb.getVariable(), true, false));
                } else if (isInt(vb.getVariable(), CREATE_AND_GO)) {
                    table.put(vb.getOid(), new Obj(new Integer32(TableUtils.ROWSTATUS_ACTIVE), true, true));
                }
            }
        }
        return new int[] {0, 0};
    }

    /** True if v is an INTEGER of the given value. */
    private static boolean isInt(Variable v, int value) {
        return v.getSyntax() == SMIConstants.SYNTAX_INTEGER && v.toInt() == value;
    }

    /** Removes every column instance of the row of a RowStatus instance. */
    private void destroy(OID rowStatus) {
        OID c = columnOf(rowStatus);
        if (c == null) {
            table.remove(rowStatus);
            return;
        }
        String row = rowKey(c, rowStatus);
        OID entry = new OID(c.getValue(), 0, c.size() - 1);
        Iterator<Map.Entry<OID, Obj>> it = table.tailMap(entry).entrySet().iterator();
        while (it.hasNext()) {
            OID k = it.next().getKey();
            if (!k.startsWith(entry)) {
                break;
            }
            if (k.size() == rowStatus.size() && rowKey(new OID(k.getValue(), 0, c.size()), k).equals(row)) {
                it.remove();
            }
        }
    }

    /**
     * Runs a device until killed.
     *
     * @param args {@code <port> <community> <data file>}
     * @throws Exception on a bad data file or a port in use
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: snmp-device <port> <community> <data file>");
            System.exit(2);
        }
        SnmpDevice device = new SnmpDevice(Integer.parseInt(args[0]), args[1], new File(args[2]));
        device.start();
        System.out.println("SNMP device listening on 127.0.0.1/" + args[0]);
        Thread.currentThread().join();
    }
}
