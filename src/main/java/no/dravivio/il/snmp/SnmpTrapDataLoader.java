package no.dravivio.il.snmp;

import java.util.Map;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * Loads the data of a trap mapper (the "trapcfg" config, a SnmpTrapMapperData) from a settings
 * file: its enterprise, constants, variable roles, trap mappings, severities, native variables,
 * layer rates and default objects. See docs/config.md.
 */
public class SnmpTrapDataLoader extends XmlConfigLoader {

    /**
     * Creates this loader and initializes the XML parser.
     */
    public SnmpTrapDataLoader() {
        XmlTagMapper configMap = new XmlTagMapper();
        configMap.addHandlers(new XmlTagHandler[] {
            constantTag, variableTag, severityTag, nativeTag, layerRateTag,
            new MappingTag("alarm"), new MappingTag("event"), new MappingTag("psEvent"),
            new MoidTag("rootMoid"), new MoidTag("defaultAlarmPoint"),
            new MoidTag("defaultEventPoint")});
        super.initParser(new XmlTagHandler("TrapMapperData", configMap) {
            public void startElement(Attributes atts, XmlContext stack) {
                data().setMapperDataEnterprise(atts.getValue("enterprise"));
            }
        });
    }

    private SnmpTrapMapperData data() {
        return (SnmpTrapMapperData) getCurrentContainer();
    }

    private static String required(Attributes atts, String tag, String name) {
        return SnmpMappingLoader.required(atts, tag, name);
    }

    // ----------  ----  ----  ---- Tag handlers:  ----  ----  ----  ----

    /** constant: key and value (both required). */
    XmlTagHandler constantTag = new XmlTagHandler("constant") {
        public void startElement(Attributes atts, XmlContext stack) {
            data().addConstant(required(atts, "constant", "key"),
                               required(atts, "constant", "value"));
        }
    };

    /** variable: role (key, severity, description, slot, port, ...) and oid (both required). */
    XmlTagHandler variableTag = new XmlTagHandler("variable") {
        public void startElement(Attributes atts, XmlContext stack) {
            data().setVariableOid(required(atts, "variable", "role"),
                                  required(atts, "variable", "oid"));
        }
    };

    /** severity: value of the severity variable and its severity name or number (required). */
    XmlTagHandler severityTag = new XmlTagHandler("severity") {
        public void startElement(Attributes atts, XmlContext stack) {
            data().addSeverity(required(atts, "severity", "value"),
                               required(atts, "severity", "severity"));
        }
    };

    /** native: oid (required), a variable reported among the native values. */
    XmlTagHandler nativeTag = new XmlTagHandler("native") {
        public void startElement(Attributes atts, XmlContext stack) {
            data().addNative(required(atts, "native", "oid"));
        }
    };

    /** layerRate: mbean class and layer rate number (both required). */
    XmlTagHandler layerRateTag = new XmlTagHandler("layerRate") {
        public void startElement(Attributes atts, XmlContext stack) {
            data().addLayerRate(required(atts, "layerRate", "mbean"),
                                Integer.parseInt(required(atts, "layerRate", "value").trim()));
        }
    };

    /**
     * alarm, event or psEvent: key (required) and the mapping's fields, each an attribute (mbean,
     * id, description, severity, moClass, layerRate, psType).
     */
    private class MappingTag extends XmlTagHandler {
        MappingTag(String tag) {
            super(tag);
        }

        public void startElement(Attributes atts, XmlContext stack) {
            String key = required(atts, getTag(), "key");
            Map fields = SnmpMappingLoader.toMap(atts);
            fields.remove("key");
            if (getTag().equals("alarm")) {
                data().addAlarmMapping(key, fields);
            } else if (getTag().equals("event")) {
                data().addEventMapping(key, fields);
            } else {
                data().addPSEventMapping(key, fields);
            }
        }
    }

    /** rootMoid, defaultAlarmPoint or defaultEventPoint: class and oid (both required). */
    private class MoidTag extends XmlTagHandler {
        MoidTag(String tag) {
            super(tag);
        }

        public void startElement(Attributes atts, XmlContext stack) {
            String cls = required(atts, getTag(), "class");
            String oid = required(atts, getTag(), "oid");
            if (getTag().equals("rootMoid")) {
                data().setRootMoid(cls, oid);
            } else if (getTag().equals("defaultAlarmPoint")) {
                data().setDefaultAlarmPoint(cls, oid);
            } else {
                data().setDefaultEventPoint(cls, oid);
            }
        }
    }
}
