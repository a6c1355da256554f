/**
 * Example host start, standing in for the management server's start-up: registers the platform
 * stand-ins and the layer's services in the ServiceLocator, then runs one job against a device
 * through the layer's own entry points and prints the result. Run by bin/snmp-host.
 */
package no.dravivio.stub.host;

import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.security.auth.callback.Callback;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.cache.CacheFactory;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.il.snmp.ScanListener;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpEqLoader;
import no.dravivio.il.snmp.SnmpFactory;
import no.dravivio.il.snmp.SnmpFactoryImpl;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.TrapReceiverPreLoginCheck;
import no.dravivio.il.snmp.discovery.SnmpDiscovery;
import no.dravivio.il.snmp.trapsync.SyncDistributor;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchCreate;
import no.dravivio.mgt.BatchDelete;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.BatchSet;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.relation.RelationService;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Runs one command against the device {@code <ip>:<port>} with {@code <community>}; see USAGE.
 * The device's port becomes the profile setting SNMP.defaultPort for the run, and the trap
 * receiver gets a free port unless SNMP.defaultTrapPort is set.
 */
public class SnmpHost {

    /** The commands. */
    public static final String USAGE = "usage: snmp-host <ip>:<port> <community> <command>\n"
        + "  discover\n"
        + "  load [<type> [root]] [parent=<class>:<objectId>]\n"
        + "  get <class> <objectId> <attr>...\n"
        + "  set <class> <objectId> <attr>=<value>...\n"
        + "  list <class> [<index filter>] [<attr>=<value>...]\n"
        + "  table <class> <objectId> <attr>\n"
        + "  create <class> <attr>=<value>...\n"
        + "  delete <class> <objectId>\n"
        + "  batch <file> [<operation mode>]   (lines: create, delete, set, get; mode 1 stops"
        + " at a failure)\n"
        + "  scan <network> <community>\n"
        + "  watch [<seconds>]   (prints the notifications that reach the host, default 60 s)\n"
        + "  precheck            (the trap receiver's pre-login check)\n"
        + "  resync soft|hard    (prints the notifications the resync sends)\n"
        + "  alarms              (the current alarms of the device)\n"
        + "  history             (the alarms and events of the device's trap log)\n"
        + "  trapcache [<seconds>]   (watches, default 2 s, then prints the alarms the trap"
        + " syncer holds as active)\n";

    private static final String PORT = "SNMP.defaultPort";
    private static final String TRAP_PORT = "SNMP.defaultTrapPort";
    /** The directory a relative batch file is in (bin/snmp-host sets the caller's). */
    private static final String CALLER_DIR = "snmp-host.dir";

    private final String ip;
    private final String community;
    private final RID rid;
    private final PrintStream out;
    private SnmpResource resource;
    /** The notifications that reach the host while watch or resync listens. */
    private final BlockingQueue<Notification> got = new LinkedBlockingQueue<Notification>();
    private final NotificationListener collector = new NotificationListener() {
        public void handleNotification(Notification n, Object handback) {
            got.add(n);
        }

        public void handleNotifications(List<Notification> list, Object handback) {
            got.addAll(list);
        }
    };

    /** A command line the host does not understand; its message says what is wrong. */
    public static class BadCommandLine extends IllegalArgumentException {
        BadCommandLine(String message) {
            super(message);
        }
    }

    private SnmpHost(String ip, String port, String community, PrintStream out) {
        this.ip = ip;
        this.community = community;
        this.rid = new RID(ip + ":" + port);
        this.out = out;
    }

    /** Runs the command of args and exits: 0 done, 1 failed, 2 bad command line. */
    public static void main(String[] args) {
        if (System.getProperty("log4j.configuration") == null) {
            Logger root = Logger.getRootLogger();
            root.addAppender(new ConsoleAppender(new PatternLayout("%p %c: %m%n"),
                                                 ConsoleAppender.SYSTEM_ERR));
            root.setLevel(Level.toLevel(System.getProperty("log.level"), Level.FATAL));
        }
        int rc = 0;
        try {
            run(args, System.out);
        } catch (BadCommandLine e) {
            System.err.println(e.getMessage());
            rc = 2;
        } catch (Exception e) {
            System.err.println("failed: " + e);
            rc = 1;
        }
        System.exit(rc);
    }

    /**
     * Registers the services (those not yet registered) and runs the command of args, printing
     * its result to out.
     *
     * @throws BadCommandLine on a bad command line
     * @throws Exception when the job fails
     */
    public static void run(String[] args, PrintStream out) throws Exception {
        int colon = args.length < 3 ? -1 : args[0].lastIndexOf(':');
        if (colon < 0) {
            throw new BadCommandLine(USAGE);
        }
        String port = args[0].substring(colon + 1);
        String oldPort = System.getProperty(PORT);
        String oldTrapPort = System.getProperty(TRAP_PORT);
        System.setProperty(PORT, port);
        if (oldTrapPort == null) {
            DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            System.setProperty(TRAP_PORT, String.valueOf(s.getLocalPort()));
            s.close();
        }
        SnmpHost host = new SnmpHost(args[0].substring(0, colon), port, args[1], out);
        try {
            registerServices();
            host.command(args[2], Arrays.asList(args).subList(3, args.length));
        } finally {
            try {
                if (host.resource != null) {
                    host.resource.shutdown(false);
                }
            } catch (RuntimeException e) {
                // The job's result stands; a failing shutdown is only logged
                Logger.getLogger(SnmpHost.class).error("Shutdown of " + host.rid + " failed", e);
            }
            restore(PORT, oldPort);
            restore(TRAP_PORT, oldTrapPort);
        }
    }

    private static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    /** Registers the platform stand-ins and the layer's services, as the server's start does. */
    public static synchronized void registerServices() {
        register("ConfigManager", ConfigManager::new);
        register("MBeanContainer", MBeanContainer::new);
        register("ManagementServer", ManagementServer::new);
        register("NotificationHandler", NotificationHandler::new);
        register("RelationService", RelationService::new);
        register("CacheFactory", CacheFactory::new);
        register("SnmpFactory", SnmpFactoryImpl::new);
        register("SyncFactory", SnmpHost::syncFactory);
    }

    /** Registers the service under the name unless one is registered. */
    private static void register(String name, Supplier<Object> service) {
        ServiceLocator sl = ServiceLocator.getInstance();
        if (sl.lookup(name, false) == null) {
            sl.register(name, service.get());
        }
    }

    /** The started SyncDistributor, polling as the profile's SyncFactory.pollInterval says. */
    private static SyncDistributor syncFactory() {
        Properties props = new Properties();
        String poll = "SyncFactory.pollInterval";
        if (ApplicationRunner.getCurrentProfile().getProperty(poll) != null) {
            props.setProperty(poll, ApplicationRunner.getCurrentProfile().getProperty(poll));
        }
        SyncDistributor sync = new SyncDistributor();
        sync.init(props);
        sync.startup();
        return sync;
    }

    private void command(String cmd, List<String> a) throws Exception {
        if (cmd.equals("discover") && a.isEmpty()) {
            discover();
        } else if (cmd.equals("load") && a.size() <= 3) {
            load(a);
        } else if (cmd.equals("get") && a.size() >= 3) {
            MOID moid = new MOID(a.get(0), a.get(1), rid);
            // Errors suppressed: a value the device lacks comes back as the layer's stand-in value
            String[] names = a.subList(2, a.size()).toArray(new String[0]);
            print(resource().getAttributes(moid, names, true));
        } else if (cmd.equals("set") && a.size() >= 3) {
            MOID moid = new MOID(a.get(0), a.get(1), rid);
            AttributeList atts = attributes(a.subList(2, a.size()));
            resource().setAttributes(moid, atts);
            print(resource.getAttributes(moid, names(atts)));
        } else if (cmd.equals("list") && a.size() >= 1) {
            list(a);
        } else if (cmd.equals("table") && a.size() == 3) {
            table(a.get(0), a.get(1), a.get(2));
        } else if (cmd.equals("create") && a.size() >= 2) {
            AttributeList atts = attributes(a.subList(1, a.size()));
            out.println("created " + resource().create(a.get(0), null, atts));
        } else if (cmd.equals("delete") && a.size() == 2) {
            MOID moid = new MOID(a.get(0), a.get(1), rid);
            resource().delete(moid);
            out.println("deleted " + moid);
        } else if (cmd.equals("batch")
                   && (a.size() == 1 || a.size() == 2 && a.get(1).matches("[0-9]"))) {
            batch(a.get(0), a.size() == 2 ? Integer.parseInt(a.get(1)) : 0);
        } else if (cmd.equals("scan") && a.size() == 2) {
            scan(a.get(0), a.get(1));
        } else if (cmd.equals("watch") && a.size() <= 1) {
            watch(a.isEmpty() ? 60 : Integer.parseInt(a.get(0)));
        } else if (cmd.equals("resync") && a.size() == 1
                   && (a.get(0).equals("soft") || a.get(0).equals("hard"))) {
            resync(a.get(0).equals("soft") ? "SoftResync" : "HardResync");
        } else if (cmd.equals("alarms") && a.isEmpty()) {
            printAll("alarm", (AxxIterator) alarmsAttribute("CurrentAlarms"));
        } else if (cmd.equals("history") && a.isEmpty()) {
            printAll("logged", (AxxIterator) alarmsAttribute("AlarmHistory"));
        } else if (cmd.equals("trapcache") && a.size() <= 1) {
            watch(a.isEmpty() ? 2 : Integer.parseInt(a.get(0)));
            printAll("cached", (AxxIterator) alarmsAttribute("TrapCache"));
        } else if (cmd.equals("precheck") && a.isEmpty()) {
            List<Callback> callbacks = new ArrayList<Callback>();
            new TrapReceiverPreLoginCheck().performPreLoginCheck(callbacks);
            for (Callback c : callbacks) {
                out.println(c);
            }
            out.println(callbacks.size() + " callbacks");
        } else {
            throw new BadCommandLine(USAGE);
        }
    }

    /** New properties for the device, from the factory's defaults. */
    private SnmpProperties props() {
        SnmpProperties props = factory().getDefaultProperties();
        props.setIp(ip);
        props.setCommunity(community);
        String ping = ApplicationRunner.getCurrentProfile().getProperty("PingInterval");
        if (ping != null) {
            props.put("PingInterval", ping); // ms between pings (NeStatusHandler)
        }
        return props;
    }

    private void discover() {
        SnmpDiscovery d = new SnmpDiscovery();
        if (!d.connect(ip, community, null, null, props())) {
            throw new IllegalStateException("no connection to " + ip);
        }
        out.println("discovered: " + d.discover());
        String type = d.getEqType();
        out.println("type: " + type);
        out.println("sysDescr: " + d.getSysDescr(ip, community));
        out.println("serialNumber: " + d.getSerialNumber());
        out.println("broadcastAddress: " + d.isBroadcastAddress());
        out.println("support: " + d.support(type));
        out.println("detectType: " + d.detectType(ip, community));
    }

    /** Loads the device as SnmpEqLoader does (type detected), or as the given type. */
    private void load(List<String> a) {
        MOIDList parents = new MOIDList();
        List<String> rest = new ArrayList<String>();
        for (String s : a) {
            if (s.startsWith("parent=") && s.indexOf(':') > 7) {
                int c = s.indexOf(':');
                parents.add(new MOID(s.substring(7, c), s.substring(c + 1), new RID("host")));
            } else {
                rest.add(s);
            }
        }
        MOID root;
        createAlarmsBean();
        if (rest.isEmpty()) {
            SnmpEqLoader loader = new SnmpEqLoader(props(), rid);
            loader.setParents(parents);
            root = loader.load();
        } else if (rest.size() == 1) {
            root = new SnmpDiscovery().load(rest.get(0), props(), null, null, rid, false);
        } else if (rest.size() == 2 && rest.get(1).equals("root") && parents.isEmpty()) {
            root = new SnmpDiscovery().loadRoot(rest.get(0), props(), null, null, rid);
        } else {
            throw new BadCommandLine(USAGE);
        }
        resource = (SnmpResource) container().getMResource(rid);
        out.println("root: " + root);
        out.println("type: " + (resource == null ? null : resource.getEquipmentType()));
        for (MOID parent : parents) {
            out.println("parent: " + parent);
        }
        for (MOID object : server().queryMBeans(new MOID(null, null, rid))) {
            out.println("object: " + object);
        }
    }

    /** The device loaded as a managed resource (type detected). */
    private SnmpResource resource() {
        if (resource == null) {
            createAlarmsBean();
            if (new SnmpEqLoader(props(), rid).load() == null) {
                throw new IllegalStateException("device " + rid + " not loaded");
            }
            resource = (SnmpResource) container().getMResource(rid);
        }
        return resource;
    }

    private static SnmpFactory factory() {
        return (SnmpFactory) ServiceLocator.getInstance().lookup("SnmpFactory", true);
    }

    private static MBeanContainer container() {
        return (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
    }

    private static ManagementServer server() {
        return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
    }

    private static NotificationHandler handler() {
        return (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);
    }

    /** list: rows through the resource's query path (its loaders, then SnmpDefaultLoader). */
    private void list(List<String> a) {
        String filter = null;
        AttributeList where = new AttributeList();
        for (String s : a.subList(1, a.size())) {
            if (s.indexOf('=') > 0) {
                where.addAll(attributes(Arrays.asList(s)));
            } else {
                filter = s;
            }
        }
        print(resource().getLoaderManager().getIterator(a.get(0), null,
                new ManagedResourceWhere(filter, where), null));
    }

    /** table: the table MBean the attribute's ComplexTableStrategy makes, and its rows. */
    private void table(String cls, String objectId, String attr) {
        Object value = resource().getAttribute(new MOID(cls, objectId, rid), attr);
        Object bean = value instanceof MOID ? server().getMBean((MOID) value) : null;
        if (!(bean instanceof AxxMBTable)) {
            throw new IllegalStateException(attr + " is no table: " + value);
        }
        out.println("table: " + value);
        print(((AxxMBTable) bean).getRowProvider().getRowIterator(resource, null));
    }

    /** batch: one operation per line, run by executeBatch. */
    private void batch(String file, int mode) throws Exception {
        List<BatchOp> ops = new ArrayList<BatchOp>();
        File f = new File(file);
        if (!f.isAbsolute() && System.getProperty(CALLER_DIR) != null) {
            f = new File(System.getProperty(CALLER_DIR), file);
        }
        for (String line : Files.readAllLines(f.toPath())) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                ops.add(batchOp(Arrays.asList(line.split("\\s+"))));
            }
        }
        Batch batch = new Batch(ops, mode);
        boolean stopped = false;
        try {
            resource().executeBatch(batch);
        } catch (RuntimeException e) {
            stopped = true;
        }
        boolean failed = false;
        for (int i = 0; i < ops.size(); i++) {
            BatchOp op = ops.get(i);
            Object result = op.getResult();
            String text = failed && stopped ? "not run"
                : op.getException() != null ? "failed: " + op.getException()
                : result instanceof AttributeList ? "ok " + text((AttributeList) result)
                : "ok " + (result == null ? "" : result);
            failed |= op.getException() != null;
            out.println((i + 1) + " " + op.getTypeString() + " " + text.trim());
        }
    }

    /** The batch operation of one line: create, delete, set or get, as the commands. */
    private BatchOp batchOp(List<String> w) {
        String op = w.get(0);
        if (op.equals("create") && w.size() >= 3) {
            // The object id of a create's MOID is the create context; "" is none.
            return new BatchCreate(new MOID(w.get(1), "", rid), attributes(w.subList(2, w.size())));
        } else if (op.equals("delete") && w.size() == 3) {
            return new BatchDelete(new MOID(w.get(1), w.get(2), rid));
        } else if (op.equals("set") && w.size() >= 4) {
            MOID moid = new MOID(w.get(1), w.get(2), rid);
            return new BatchSet(new MoAttributeList(moid, attributes(w.subList(3, w.size()))));
        } else if (op.equals("get") && w.size() >= 4) {
            return new BatchGet(new MOID(w.get(1), w.get(2), rid),
                                w.subList(3, w.size()).toArray(new String[0]));
        }
        throw new BadCommandLine("bad batch line: " + String.join(" ", w));
    }

    /** watch: loads and starts the device and prints each notification that reaches the host. */
    private void watch(int seconds) throws InterruptedException {
        handler().addNotificationListener(collector, null, null);
        try {
            out.println("traps to port " + props().getTrapPort() + ", watching " + seconds + " s");
            resource();
            long end = System.currentTimeMillis() + seconds * 1000L;
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                Notification n = got.poll(left, TimeUnit.MILLISECONDS);
                if (n != null) {
                    out.println(n);
                }
            }
        } finally {
            handler().removeNotificationListener(collector);
        }
    }

    /**
     * Creates the resource's Alarms bean (no.dravivio.im.Alarms, object id "alarms"), as the
     * server does for each resource it loads: the resource's trap syncers find their trap
     * refetcher through it, and the alarm jobs read it.
     */
    private void createAlarmsBean() {
        if (server().queryMBeans(alarmsBean()).size() == 0) {
            server().create(alarmsBean(), null, null);
        }
    }

    private MOID alarmsBean() {
        return new MOID("no.dravivio.im.Alarms", "alarms", rid);
    }

    /** Reads an attribute of the loaded resource's Alarms bean. */
    private Object alarmsAttribute(String attribute) {
        resource();
        return server().getAttribute(alarmsBean(), attribute);
    }

    /** Prints each element of the iterator with the label, then their number. */
    private void printAll(String label, AxxIterator i) {
        int n = 0;
        while (i != null && i.hasNext()) {
            Object[] next = i.next_n(10);
            for (int k = 0; next != null && k < next.length; k++) {
                if (next[k] != null) {
                    out.println(label + ": " + next[k]);
                    n++;
                }
            }
        }
        out.println(n + " " + label);
    }

    /**
     * resync: waits for the resync the load starts to end (no notification for 1 s), then reads
     * the Alarms bean's SoftResync or HardResync attribute, which starts that resync on the host's
     * thread pool, and prints what reaches the host until 2 s pass without a notification.
     */
    private void resync(String attribute) throws InterruptedException {
        handler().addNotificationListener(collector, null, null);
        try {
            resource();
            while (got.poll(1, TimeUnit.SECONDS) != null) {
                // the load's own resync
            }
            alarmsAttribute(attribute);
            int n = 0;
            Notification next;
            while ((next = got.poll(2, TimeUnit.SECONDS)) != null) {
                out.println("sent: " + next);
                n++;
            }
            out.println(attribute + ": " + n + " notifications");
        } finally {
            handler().removeNotificationListener(collector);
        }
    }

    /** scan: the adapter's scanNetwork for sysDescr.0, waiting for its end. */
    private void scan(String network, String scanCommunity) throws InterruptedException {
        SnmpAdapter adapter = factory().getAdapter(props());
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> found = new ArrayList<String>();
        try {
            adapter.scanNetwork(network, "sysDescr.0", scanCommunity, adapter.getRetries(),
                                adapter.getTimeout(), new ScanListener() {
                    public void deviceFound(String address, Object value, Object handback) {
                        synchronized (found) {
                            found.add(address + " " + value);
                        }
                    }

                    public void scanFinished(Object handback) {
                        done.countDown();
                    }
                }, null);
            done.await();
        } finally {
            adapter.shutdown();
        }
        synchronized (found) {
            for (String f : found) {
                out.println("found " + f);
            }
            out.println(found.size() + " found");
        }
    }

    /** Attributes of name=value words; whole numbers become Integers, the rest Strings. */
    private static AttributeList attributes(List<String> words) {
        AttributeList list = new AttributeList();
        for (String w : words) {
            int eq = w.indexOf('=');
            if (eq <= 0) {
                throw new BadCommandLine("not <attr>=<value>: " + w);
            }
            String v = w.substring(eq + 1);
            Object value = v;
            if (v.matches("-?[0-9]{1,9}")) {
                value = Integer.valueOf(v);
            }
            list.add(w.substring(0, eq), value);
        }
        return list;
    }

    private static String[] names(AttributeList atts) {
        String[] names = new String[atts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = atts.getAttribute(i).getName();
        }
        return names;
    }

    /** Prints name = value lines; a value the layer put an exception in shows as the exception. */
    private void print(AttributeList atts) {
        for (Attribute att : atts) {
            out.println(att.getName() + " = " + att.getValue());
        }
    }

    /** Prints the rows of an iterator, one line each, and their count. */
    private void print(AxxIterator rows) {
        int n = 0;
        try {
            while (rows.hasNext()) {
                Object[] batch = rows.next_n(20);
                if (batch == null || batch.length == 0) {
                    break;
                }
                for (int i = 0; i < batch.length; i++) {
                    AttributeList row = batch[i] instanceof MoAttributeList
                        ? ((MoAttributeList) batch[i]).getAttributeList() : (AttributeList) batch[i];
                    out.println((row.getValue("Id") + " " + text(row)).trim());
                    n++;
                }
            }
        } finally {
            rows.close();
        }
        out.println(n + " rows");
    }

    /** The attributes but Id as name=value, separated by spaces. */
    private static String text(AttributeList atts) {
        StringBuilder sb = new StringBuilder();
        for (Attribute att : atts) {
            if (!att.getName().equals("Id")) {
                sb.append(sb.length() == 0 ? "" : " ").append(att.getName()).append('=')
                  .append(att.getValue());
            }
        }
        return sb.toString();
    }
}
