/** Stand-in for the host platform's XML tag-to-handler map used by the config loaders. */
package no.dravivio.common.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps tag names to their handlers.
 */
public class XmlTagMapper {

    private final Map<String, XmlTagHandler> handlers = new HashMap<String, XmlTagHandler>();

    /** Adds the handlers, each under its tag. */
    public void addHandlers(XmlTagHandler[] list) {
        for (int i = 0; i < list.length; i++) {
            handlers.put(list[i].getTag(), list[i]);
        }
    }

    /** Returns the handler of the tag, or null. */
    public XmlTagHandler getHandler(String tag) {
        return handlers.get(tag);
    }
}
