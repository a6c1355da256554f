/** Stand-in for the host platform's XML config loader: SAX parsing with tag handlers. */
package no.dravivio.common.config;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads a config container from XML. Subclasses give the root element's handler to initParser;
 * each element is handed to the handler of its tag in the current tag mapper (elements without
 * one are skipped, their children still looked up), and a handler with its own mapper makes it
 * current inside its element. Handlers reach the container through getCurrentContainer().
 */
public class XmlConfigLoader {

    private XmlTagMapper rootMapper;
    private ConfigContainerImpl currentContainer;

    /** Sets the handler of the root element. */
    protected void initParser(XmlTagHandler rootHandler) {
        rootMapper = new XmlTagMapper();
        rootMapper.addHandlers(new XmlTagHandler[] {rootHandler});
    }

    /** Returns the container being loaded. */
    protected ConfigContainerImpl getCurrentContainer() {
        return currentContainer;
    }

    /** Parses the source into the container. */
    public void load(ConfigContainerImpl container, ConfigSource in) throws IOException {
        if (rootMapper == null) {
            throw new IllegalStateException("initParser was not called");
        }
        currentContainer = container;
        InputStream stream = in.openStream();
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            InputSource source = new InputSource(stream);
            source.setSystemId(in.toString());
            parser.parse(source, new Dispatcher(new XmlContext(rootMapper)));
        } catch (SAXException e) {
            throw new IOException("Cannot parse " + in + ": " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IOException("No XML parser: " + e.getMessage(), e);
        } finally {
            stream.close();
            currentContainer = null;
        }
    }

    /** Hands elements to the tag handlers. */
    private static class Dispatcher extends DefaultHandler {
        private final XmlContext context;

        Dispatcher(XmlContext context) {
            this.context = context;
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            XmlTagMapper current = context.getCurrentMapper();
            XmlTagHandler handler = current.getHandler(qName);
            if (handler != null) {
                handler.startElement(atts, context);
                if (handler.getTagMapper() != null) {
                    current = handler.getTagMapper();
                }
            }
            context.push(current);
        }

        public void endElement(String uri, String localName, String qName) {
            context.pop();
        }
    }
}
