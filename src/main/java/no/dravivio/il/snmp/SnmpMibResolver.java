package no.dravivio.il.snmp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiVariable;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.snmp4j.smi.OID;

/**
 * Resolves OIDs given by name (sysDescr, ifDescr.3, ipAdEntAddr.127.0.0.1, ifTable) or number
 * through the MIB modules of one MIB list, read from SnmpConstants.MIB_DIRECTORY with jsmiparser.
 * Modules imported by the listed ones are read too. One instance is kept per MIB list.
 */
public class SnmpMibResolver {
    private static Logger cat = Logger.getLogger("il.snmp.SnmpMibResolver");

    /** Parsed MIBs, keyed by the MIB list they were read from. */
    private static Map<List<String>, SnmpMibResolver> resolvers =
        new HashMap<List<String>, SnmpMibResolver>();

    private static final Pattern IMPORTS = Pattern.compile("\\bIMPORTS\\b(.*?);", Pattern.DOTALL);
    private static final Pattern FROM = Pattern.compile("\\bFROM\\s+([A-Za-z][\\w-]*)");
    private static final String[] SUFFIXES = { "", ".txt", ".mib", ".my" };

    /** The parsed modules, or null when none could be read. */
    private SmiMib mib;

    /**
     * Returns the resolver for the modules of mibList (module or file names in the MIB
     * directory), parsing them on first use.
     */
    public static SnmpMibResolver getInstance(Collection mibList) {
        List<String> key = new ArrayList<String>();
        if (mibList != null) {
            for (Object o : mibList) {
                key.add(String.valueOf(o));
            }
        }
        synchronized (resolvers) {
            SnmpMibResolver r = resolvers.get(key);
            if (r == null) {
                r = new SnmpMibResolver(key);
                resolvers.put(key, r);
            }
            return r;
        }
    }

    private SnmpMibResolver(List<String> modules) {
        List<URL> urls = new ArrayList<URL>();
        Set<String> done = new LinkedHashSet<String>();
        List<String> todo = new ArrayList<String>(modules);
        try {
            while (!todo.isEmpty()) {
                String module = todo.remove(0);
                if (!done.add(module)) {
                    continue;
                }
                File f = findFile(module);
                if (f == null) {
                    cat.warn("MIB module " + module + " not found in " + SnmpConstants.MIB_DIRECTORY);
                    continue;
                }
                urls.add(f.toURI().toURL());
                todo.addAll(imports(f));
            }
            if (!urls.isEmpty()) {
                SmiDefaultParser parser = new SmiDefaultParser(new AbstractProblemEventHandler() {
                    public void handle(ProblemEvent e) {
                        super.handle(e);
                        cat.warn("MIB problem: " + e.getLocation() + ": " + e.getLocalizedMessage());
                    }
                });
                parser.getFileParserPhase().setInputUrls(urls);
                parser.setFailOnError(false);
                mib = parser.parse();
            }
        } catch (Exception e) {
            cat.error("Cannot read MIB modules " + modules, e);
            mib = null;
        }
    }

    private static File findFile(String module) {
        for (int i = 0; i < SUFFIXES.length; i++) {
            File f = new File(SnmpConstants.MIB_DIRECTORY, module + SUFFIXES[i]);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** Returns the names of the modules the file's IMPORTS clause reads from. */
    private static List<String> imports(File f) throws IOException {
        List<String> result = new ArrayList<String>();
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        text = text.replaceAll("--[^\n]*", "");
        Matcher m = IMPORTS.matcher(text);
        if (m.find()) {
            Matcher from = FROM.matcher(m.group(1));
            while (from.find()) {
                result.add(from.group(1));
            }
        }
        return result;
    }

    /** True if oid is given by number (starts with a digit or a dot). */
    public static boolean isNumeric(String oid) {
        return oid.length() > 0 && (Character.isDigit(oid.charAt(0)) || oid.charAt(0) == '.');
    }

    /**
     * Returns the numeric OID of oid (name or number, with or without instance part), or null if
     * a name is not found in the MIB.
     */
    public OID resolve(String oid) {
        if (oid == null) {
            return null;
        }
        oid = oid.trim();
        if (isNumeric(oid)) {
            return new OID(oid.startsWith(".") ? oid.substring(1) : oid);
        }
        int dot = oid.indexOf('.');
        String name = dot < 0 ? oid : oid.substring(0, dot);
        SmiOidValue value = findOidValue(name);
        if (value == null) {
            return null;
        }
        OID result = new OID(value.getOid());
        if (dot >= 0 && dot < oid.length() - 1) {
            result.append(oid.substring(dot + 1));
        }
        return result;
    }

    /** Returns the object named name, or null. */
    public SmiOidValue findOidValue(String name) {
        if (mib == null) {
            return null;
        }
        List<SmiOidValue> all = mib.getOidValues().findAll(name);
        return (all == null || all.isEmpty()) ? null : all.get(0);
    }

    /**
     * Returns the OBJECT-TYPE that oid (name or number, possibly with instance part) names or
     * lies under, or null.
     */
    public SmiVariable findVariable(String oid) {
        if (mib == null || oid == null) {
            return null;
        }
        if (!isNumeric(oid)) {
            int dot = oid.indexOf('.');
            SmiOidValue v = findOidValue(dot < 0 ? oid : oid.substring(0, dot));
            return (v instanceof SmiVariable) ? (SmiVariable) v : null;
        }
        OID num = resolve(oid);
        SmiOidNode node = mib.findByOid(num.getValue());
        if (node == null) {
            node = mib.findByOidPrefix(num.getValue());
        }
        while (node != null) {
            List<SmiOidValue> values = node.getValues();
            if (values != null) {
                for (SmiOidValue v : values) {
                    if (v instanceof SmiVariable) {
                        return (SmiVariable) v;
                    }
                }
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Returns the length of the object part of oid (numeric): the OID of the OBJECT-TYPE it
     * names or lies under, or -1 if the MIB does not know it.
     */
    public int objectLength(OID oid) {
        SmiVariable v = findVariable(oid.toDottedString());
        return v == null ? -1 : v.getOid().length;
    }

    /** True if the OBJECT-TYPE name (or number, without instance) is a scalar. */
    public boolean isScalar(String oid) {
        SmiVariable v = findVariable(oid);
        return v != null && v.isScalar() && v.getOid().length == resolve(oid).size();
    }

    /**
     * Returns the entry (row) OID for a table or entry given by name or number: the table's OID
     * followed by 1 for a table, the OID itself otherwise. Null if a name is unknown.
     */
    public OID resolveEntry(String tableOid) {
        OID oid = resolve(tableOid);
        if (oid == null) {
            return null;
        }
        SmiOidValue v = null;
        if (!isNumeric(tableOid)) {
            v = findOidValue(tableOid);
        } else if (mib != null) {
            SmiOidNode node = mib.findByOid(oid.getValue());
            v = node == null ? null : node.getSingleValue();
        }
        boolean isTable = (v instanceof SmiTable)
            || (v == null && tableOid.endsWith("Table"));
        if (isTable) {
            oid.append(1);
        }
        return oid;
    }

    /**
     * Returns the name of the table holding the column oid (name or number, instance part
     * allowed), in the form asked: a name for a name, a number for a number. Null if oid is not
     * a known column.
     */
    public String getTableForColumn(String oid) {
        SmiVariable v = findVariable(oid);
        if (v == null || !v.isColumn() || v.getTable() == null) {
            return null;
        }
        SmiTable table = v.getTable();
        return isNumeric(oid) ? table.getOidStr() : table.getId();
    }
}
