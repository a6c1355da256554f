/** Stand-in for the host platform's XML parse state handed to tag handlers. */
package no.dravivio.common.xml;

import java.util.LinkedList;

/**
 * The open elements of a parse, each with the tag mapper in force inside it.
 */
public class XmlContext {

    private final LinkedList<XmlTagMapper> mappers = new LinkedList<XmlTagMapper>();

    /** Creates a context whose current mapper is root. */
    public XmlContext(XmlTagMapper root) {
        mappers.addLast(root);
    }

    /** Returns the mapper in force in the innermost open element. */
    public XmlTagMapper getCurrentMapper() {
        return mappers.getLast();
    }

    /** Opens an element inside which mapper is in force. */
    public void push(XmlTagMapper mapper) {
        mappers.addLast(mapper);
    }

    /** Closes the innermost element. */
    public void pop() {
        mappers.removeLast();
    }
}
