package no.dravivio.il.snmp;

import java.io.IOException;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigSource;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

/**
 * Loads Traps from a settings file.
 */
public class SnmpTrapLoader extends XmlConfigLoader {

    /**
     * Logger for this class
     */
    private static Category cat = Category.getInstance("mgt.snmp.SnmpTrapLoader");

    /**
     * Suffix of the constant key that overrides a mapper's enterprise.
     */
    private static String CONS_ENT = "_ENTERPRISE";


    /**
     * Map containing generic xml schema tags for constants.
     */
    private XmlTagMapper configMap = new XmlTagMapper();

    /**
     * Create this loader and initializes the XML parser.
     */
    public SnmpTrapLoader() {

        // The constant and mapper handlers apply inside the "Traps" root element, which installs
        // this mapper.
        configMap.addHandlers(new XmlTagHandler[]{
                                 constantTag,
                                 mapperTag}
                             );

        // This will set the configMap as the current tagmapper:
        XmlTagHandler trapsTag = new XmlTagHandler("Traps", configMap);
        super.initParser(trapsTag);
    }

    /**
     * Loads the traps.
     *
     * @param container the SnmpTrapMapperImpl
     * @param in        The trap configuration source
     */
    @Override
    public void load(ConfigContainerImpl container, ConfigSource in) throws IOException {
        super.load(container, in);
    }

    // ----------  ----  ----  ---- Tag handlers:  ----  ----  ----  ----
    /**
     * SnmpTrapMapperImpl entering a constant start element tag.
     */
    XmlTagHandler constantTag = new XmlTagHandler("constant") {
        public void startElement(Attributes atts, XmlContext stack) {
            // The current container must be a SnmpTrapMapper, or the cast fails.
            String key = atts.getValue("key");
            String value = atts.getValue("value");

            ((SnmpTrapMapper) getCurrentContainer()).addConstant(key, value);
        }
    };

    /**
     * Tag handler for generic mapper tags.
     */
    XmlTagHandler mapperTag = new XmlTagHandler("mapper") {
        public void startElement(Attributes atts, XmlContext stack) {
            String className = atts.getValue("class");
            String cfg = atts.getValue("cfg");
            String defMapper = atts.getValue("default");

            // The "default" attribute must be present. A missing attribute gives null here, and
            // the comparison throws.
            boolean isDefault = defMapper.equalsIgnoreCase("true");

            ConfigManager confmgr = ConfigManager.Default.lookup(); // Get the current
            // configuration manager
            ConfigTypeManager typemgr =
                    confmgr.getTypeManager("trapcfg");
            // cfg names the container in the "trapcfg" type manager that holds this mapper's data.
            SnmpTrapMapperData mapperData = (SnmpTrapMapperData)
                                            typemgr.getContainer(cfg, true);

            String enterprise = mapperData.getMapperDataEnterprise();
            // A constant keyed cfg plus "_ENTERPRISE", e.g. "alarms_ENTERPRISE" for cfg "alarms",
            // overrides the data's enterprise. Elements are handled in document order, so the
            // constant must come before its mapper.
            String override =
                    ((SnmpTrapMapper) getCurrentContainer()).
                    getConstant(cfg + CONS_ENT);
            if(override != null) {
                enterprise = override;
            }
            // A mapper with no enterprise is logged and not registered.
            if(enterprise == null) {
                cat.error("No entrprise defined for mapper " + className);
            } else {
                ((SnmpTrapMapper) getCurrentContainer()).
                addTrapMapper(enterprise, className, cfg, mapperData, isDefault);
            }
        }
    };

}
