/** Stand-in for the host platform's loader of cache configs (config kind "cache"). */
package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * Loads a cache config: root "Cache" with attribute eqType, and per cached OID an element
 * "oid" with name, ttl (seconds) and uncached (attribute names, space separated). The container
 * gets, under its own id, a HashMap with CACHE_EQ_ID and, per OID, a HashMap holding
 * CCC_ENTRY_TTL and each uncached attribute name.
 */
public class CacheConfigLoader extends XmlConfigLoader {

    private Map<String, Object> entries;

    /** Creates the loader and its tag handlers. */
    public CacheConfigLoader() {
        XmlTagMapper oids = new XmlTagMapper();
        oids.addHandlers(new XmlTagHandler[] {new XmlTagHandler("oid") {
            public void startElement(Attributes atts, XmlContext stack) {
                Map<String, Object> values = new HashMap<String, Object>();
                values.put("CCC_ENTRY_TTL", atts.getValue("ttl"));
                String uncached = atts.getValue("uncached");
                if (uncached != null) {
                    for (String name : uncached.trim().split("\\s+")) {
                        values.put(name, name);
                    }
                }
                entries.put(atts.getValue("name"), values);
            }
        }});
        initParser(new XmlTagHandler("Cache", oids) {
            public void startElement(Attributes atts, XmlContext stack) {
                entries = new HashMap<String, Object>();
                entries.put("CACHE_EQ_ID", atts.getValue("eqType"));
                getCurrentContainer().add(getCurrentContainer().getId().getId(), entries);
            }
        });
    }
}
