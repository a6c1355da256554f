package no.dravivio.il.snmp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigSource;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.snmp.strategy.AbstractMappingStrategy;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Category;
import org.xml.sax.Attributes;

/**
 * Loads the SNMP mapping of an equipment type (the "snmp" config, a SnmpMappingTable) from a
 * settings file: one mbean element per bean class, holding its attribute and operation elements.
 * Each attribute or operation names its strategy class, which builds the entry from the elements
 * inside it (tag name to a Hashtable of the tag's attributes; tags with a name attribute may
 * repeat and are kept in a Hashtable by name). See docs/config.md.
 */
public class SnmpMappingLoader extends XmlConfigLoader {

    private static Category cat = Category.getInstance("mgt.snmp.SnmpMappingLoader");

    /** The bean mapping being read. */
    private SnmpBeanMapping bean;

    /** The attribute or operation being read; its entry is built when the next one starts. */
    private Pending pending;

    /** One strategy per class name, shared by the entries of the table. */
    private final Map<String, Object> strategies = new HashMap<String, Object>();

    /** Hands every element inside an attribute or operation to a field handler. */
    private final XmlTagMapper fieldMap = new XmlTagMapper() {
        public XmlTagHandler getHandler(String tag) {
            return new FieldTag(tag);
        }
    };

    /**
     * Creates this loader and initializes the XML parser.
     */
    public SnmpMappingLoader() {
        XmlTagMapper beanMap = new XmlTagMapper();
        beanMap.addHandlers(new XmlTagHandler[] {
                                new EntryTag("attribute", false),
                                new EntryTag("operation", true)});
        XmlTagMapper rootMap = new XmlTagMapper();
        rootMap.addHandlers(new XmlTagHandler[] {new BeanTag(beanMap)});
        super.initParser(new XmlTagHandler("SnmpMapping", rootMap));
    }

    /**
     * Loads the mapping.
     *
     * @param container the SnmpMappingTable
     * @param in        the mapping source
     */
    @Override
    public void load(ConfigContainerImpl container, ConfigSource in) throws IOException {
        bean = null;
        pending = null;
        strategies.clear();
        super.load(container, in);
        flush();
    }

    /**
     * Builds the entry of the pending attribute or operation with its strategy and adds it to
     * its bean mapping. A strategy that can not be made, or that finds the config incomplete, is
     * logged and the attribute or operation left out.
     */
    private void flush() {
        Pending p = pending;
        pending = null;
        if (p == null) {
            return;
        }
        Object strategy = getStrategy(p.strategy);
        String name = p.bean.getBeanClassname() + "." + p.name;
        if (p.operation && strategy instanceof OperationMappingStrategy) {
            OperationMappingEntry op = ((OperationMappingStrategy) strategy)
                    .createEntry(p.bean, p.name, p.fields);
            if (op == null) {
                cat.error("Operation " + name + " not mapped: incomplete config");
                return;
            }
            p.bean.addOperationEntry(op);
        } else if (!p.operation && strategy instanceof AbstractMappingStrategy) {
            MappingEntry entry = ((AbstractMappingStrategy) strategy)
                    .createEntry(p.bean.getBeanClassname(), p.name, p.fields);
            if (entry == null) {
                cat.error("Attribute " + name + " not mapped: incomplete config");
                return;
            }
            entry.setTimeout(p.timeout);
            entry.setContext(p.context);
            p.bean.addAttributeEntry(entry);
        } else if (strategy != null) {
            cat.error(p.strategy + " is no " + (p.operation ? "operation" : "attribute")
                      + " strategy; " + name + " not mapped");
        }
    }

    /** The strategy of the class, made by its no-argument constructor on first use, or null. */
    private Object getStrategy(String className) {
        Object strategy = strategies.get(className);
        if (strategy == null) {
            try {
                strategy = Class.forName(className).getDeclaredConstructor().newInstance();
                strategies.put(className, strategy);
            } catch (Exception | LinkageError e) {
                cat.error("Unable to create mapping strategy " + className, e);
            }
        }
        return strategy;
    }

    /** Returns the attribute's value, or throws if it is missing. */
    static String required(Attributes atts, String tag, String name) {
        String value = atts.getValue(name);
        if (value == null) {
            throw new IllegalArgumentException("<" + tag + "> needs the attribute " + name);
        }
        return value;
    }

    /** The attributes of an element as a Hashtable. */
    static Hashtable<String, String> toMap(Attributes atts) {
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (int i = 0; i < atts.getLength(); i++) {
            map.put(atts.getQName(i), atts.getValue(i));
        }
        return map;
    }

    /** An attribute or operation read but not yet built. */
    private static class Pending {
        SnmpBeanMapping bean;
        boolean operation;
        String name;
        String strategy;
        String timeout;
        String context;
        final Hashtable<String, Object> fields = new Hashtable<String, Object>();
    }

    // ----------  ----  ----  ---- Tag handlers:  ----  ----  ----  ----

    /**
     * mbean: class (required), oid (table entry), context, numberOfIndexes, delayAfterSet,
     * transformer (a Transformer class).
     */
    private class BeanTag extends XmlTagHandler {
        BeanTag(XmlTagMapper beanMap) {
            super("mbean", beanMap);
        }

        public void startElement(Attributes atts, XmlContext stack) {
            flush();
            String className = required(atts, "mbean", "class");
            bean = new SnmpBeanMapping(className);
            bean.setOid(atts.getValue("oid"));
            String n = atts.getValue("numberOfIndexes");
            if (n != null) {
                bean.setNumberOfIndexes(Integer.parseInt(n.trim()));
            }
            String delay = atts.getValue("delayAfterSet");
            if (delay != null) {
                bean.setDelayAfterSet(Long.parseLong(delay.trim()));
            }
            String transformer = atts.getValue("transformer");
            if (transformer != null) {
                try {
                    bean.setTransformer((Transformer)
                            Class.forName(transformer).getDeclaredConstructor().newInstance());
                } catch (Exception | LinkageError e) {
                    cat.error("Unable to create transformer " + transformer + " of " + className, e);
                }
            }
            String ctx = atts.getValue("context");
            if (ctx != null && ctx.length() > 0 && ctx.charAt(0) != '<') {
                ctx = "<" + ctx + ">";
            }
            ((SnmpMappingTable) getCurrentContainer())
                    .addBeanMapping(ctx == null ? className : ctx + className, bean);
        }
    }

    /** attribute or operation: name and strategy (required); attributes also timeout, context. */
    private class EntryTag extends XmlTagHandler {
        private final boolean operation;

        EntryTag(String tag, boolean operation) {
            super(tag, fieldMap);
            this.operation = operation;
        }

        public void startElement(Attributes atts, XmlContext stack) {
            flush();
            Pending p = new Pending();
            p.bean = bean;
            p.operation = operation;
            p.name = required(atts, getTag(), "name");
            p.strategy = required(atts, getTag(), "strategy");
            p.timeout = atts.getValue("timeout");
            p.context = atts.getValue("context");
            pending = p;
        }
    }

    /** Any element inside an attribute or operation: a field for the strategy. */
    private class FieldTag extends XmlTagHandler {
        FieldTag(String tag) {
            super(tag);
        }

        public void startElement(Attributes atts, XmlContext stack) {
            String name = atts.getValue("name");
            if (name == null) {
                pending.fields.put(getTag(), toMap(atts));
            } else {
                Hashtable byName = (Hashtable) pending.fields.get(getTag());
                if (byName == null) {
                    byName = new Hashtable();
                    pending.fields.put(getTag(), byName);
                }
                byName.put(name, toMap(atts));
            }
        }
    }
}
