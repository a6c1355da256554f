package no.dravivio.il.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigSource;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * Loads the signature config of an equipment type (the "snmpsig" config, a SnmpConfigEntry)
 * from a settings file: its signatures, MIB lists, classes, identification function and named
 * settings. See docs/config.md.
 */
public class SnmpSignatureLoader extends XmlConfigLoader {

    /** The signatures read, each OID to value, added when the file is read. */
    private final List<Map<String, String>> signatures = new ArrayList<Map<String, String>>();

    private Map<String, String> signature;
    private List<String> mibList;
    private Properties idFunctionProps;

    /**
     * Creates this loader and initializes the XML parser.
     */
    public SnmpSignatureLoader() {
        XmlTagMapper sigMap = new XmlTagMapper();
        sigMap.addHandlers(new XmlTagHandler[] {oidTag});
        XmlTagMapper mibMap = new XmlTagMapper();
        mibMap.addHandlers(new XmlTagHandler[] {mibTag});
        XmlTagMapper idMap = new XmlTagMapper();
        idMap.addHandlers(new XmlTagHandler[] {propertyTag});

        XmlTagMapper configMap = new XmlTagMapper();
        configMap.addHandlers(new XmlTagHandler[] {
            new XmlTagHandler("signature", sigMap) {
                public void startElement(Attributes atts, XmlContext stack) {
                    signature = new LinkedHashMap<String, String>();
                    signatures.add(signature);
                }
            },
            new XmlTagHandler("mibs", mibMap) {
                public void startElement(Attributes atts, XmlContext stack) {
                    mibList = new ArrayList<String>();
                    entry().setMibs(atts.getValue("adapterType"), mibList);
                }
            },
            new XmlTagHandler("idFunction", idMap) {
                public void startElement(Attributes atts, XmlContext stack) {
                    idFunctionProps = new Properties();
                    entry().setIdFunction(SnmpMappingLoader.required(atts, "idFunction", "class"),
                                          idFunctionProps);
                }
            },
            new ClassTag("eqLoader"), new ClassTag("alarmStatusLoader"),
            new ClassTag("trapMapper"), new ClassTag("trapSyncer"), new ClassTag("discovery"),
            new ClassTag("loader"), authenticationTag, eqRootTag, settingTag});

        super.initParser(new XmlTagHandler("SnmpSignature", configMap) {
            public void startElement(Attributes atts, XmlContext stack) {
                if (atts.getValue("type") != null) {
                    entry().setType(atts.getValue("type"));
                }
            }
        });
    }

    /**
     * Loads the signature config.
     *
     * @param container the SnmpConfigEntry
     * @param in        the signature config source
     */
    @Override
    public void load(ConfigContainerImpl container, ConfigSource in) throws IOException {
        signatures.clear();
        super.load(container, in);
        SnmpConfigEntry entry = (SnmpConfigEntry) container;
        for (Map<String, String> sig : signatures) {
            entry.addSignature(sig);
        }
    }

    private SnmpConfigEntry entry() {
        return (SnmpConfigEntry) getCurrentContainer();
    }

    // ----------  ----  ----  ---- Tag handlers:  ----  ----  ----  ----

    /** oid in a signature: name (required) and value; no value or "*" matches any value. */
    XmlTagHandler oidTag = new XmlTagHandler("oid") {
        public void startElement(Attributes atts, XmlContext stack) {
            signature.put(SnmpMappingLoader.required(atts, "oid", "name"), atts.getValue("value"));
        }
    };

    /** mib in a mibs list: name (required), a MIB module. */
    XmlTagHandler mibTag = new XmlTagHandler("mib") {
        public void startElement(Attributes atts, XmlContext stack) {
            mibList.add(SnmpMappingLoader.required(atts, "mib", "name"));
        }
    };

    /** property of the idFunction: name and value (both required). */
    XmlTagHandler propertyTag = new XmlTagHandler("property") {
        public void startElement(Attributes atts, XmlContext stack) {
            idFunctionProps.setProperty(SnmpMappingLoader.required(atts, "property", "name"),
                                        SnmpMappingLoader.required(atts, "property", "value"));
        }
    };

    /** authentication: value, the authentication the type needs. */
    XmlTagHandler authenticationTag = new XmlTagHandler("authentication") {
        public void startElement(Attributes atts, XmlContext stack) {
            entry().setAuthentication(atts.getValue("value"));
        }
    };

    /** eqRoot: class and oid of the equipment root bean (both required). */
    XmlTagHandler eqRootTag = new XmlTagHandler("eqRoot") {
        public void startElement(Attributes atts, XmlContext stack) {
            entry().setEqRoot(SnmpMappingLoader.required(atts, "eqRoot", "class"),
                              SnmpMappingLoader.required(atts, "eqRoot", "oid"));
        }
    };

    /** setting: name and value (both required), a named setting such as HoldOffTime. */
    XmlTagHandler settingTag = new XmlTagHandler("setting") {
        public void startElement(Attributes atts, XmlContext stack) {
            entry().add(SnmpMappingLoader.required(atts, "setting", "name"),
                        SnmpMappingLoader.required(atts, "setting", "value"));
        }
    };

    /** A tag naming one class in its class attribute (required). */
    private class ClassTag extends XmlTagHandler {
        ClassTag(String tag) {
            super(tag);
        }

        public void startElement(Attributes atts, XmlContext stack) {
            String cls = SnmpMappingLoader.required(atts, getTag(), "class");
            SnmpConfigEntry e = entry();
            String tag = getTag();
            if (tag.equals("eqLoader")) {
                e.setEqLoaderClass(cls);
            } else if (tag.equals("alarmStatusLoader")) {
                e.setAlarmStatusLoaderClass(cls);
            } else if (tag.equals("trapMapper")) {
                e.setTrapMapperClass(cls);
            } else if (tag.equals("trapSyncer")) {
                e.setTrapSyncerClass(cls);
            } else if (tag.equals("discovery")) {
                e.setDiscoveryClass(cls);
            } else {
                e.addLoader(cls);
            }
        }
    }
}
