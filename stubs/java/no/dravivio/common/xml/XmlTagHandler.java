/** Stand-in for the host platform's XML tag handler used by the config loaders. */
package no.dravivio.common.xml;

import org.xml.sax.Attributes;

/**
 * Handles the start of one XML element, by tag name. A handler made with a tag mapper makes
 * that mapper the current one inside its element, so the element's children are handled by the
 * mapper's handlers.
 */
public class XmlTagHandler {

    private final String tag;
    private final XmlTagMapper tagMapper;

    /** Creates a handler for the tag. */
    public XmlTagHandler(String tag) {
        this(tag, null);
    }

    /** Creates a handler for the tag whose children are handled by tagMapper. */
    public XmlTagHandler(String tag, XmlTagMapper tagMapper) {
        this.tag = tag;
        this.tagMapper = tagMapper;
    }

    /** Returns the tag name. */
    public String getTag() {
        return tag;
    }

    /** Returns the mapper for the element's children, or null to keep the current one. */
    public XmlTagMapper getTagMapper() {
        return tagMapper;
    }

    /** Called at the element's start; does nothing unless overridden. */
    public void startElement(Attributes atts, XmlContext stack) {
    }
}
