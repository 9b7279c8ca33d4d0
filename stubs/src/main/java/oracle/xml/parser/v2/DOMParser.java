package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import oracle.xml.parser.schema.XMLSchema;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Stand-in for the XML parser package that the config tools were written against: a small
 * replacement written here that hands on to Xerces and javax.xml. Builds an XMLDocument; with a
 * schema set, every parse is validated against it and a violation throws.
 */
public class DOMParser {

    private org.apache.xerces.parsers.DOMParser parser =
        new org.apache.xerces.parsers.DOMParser();
    private boolean preserveWhitespace = true;
    private XMLSchema schema = null;

    public DOMParser() {
        try {
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                               XMLDocument.class.getName());
        } catch (SAXException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * With false, text nodes that hold only whitespace are dropped after the parse.
     */
    public void setPreserveWhitespace(boolean flag) {
        preserveWhitespace = flag;
    }

    /**
     * DTD validation is not offered, so every mode parses without it; a schema given to
     * setXMLSchema is checked whatever the mode.
     */
    public void setValidationMode(int mode) {
    }

    public void retainCDATASection(boolean flag) {
        try {
            parser.setFeature("http://apache.org/xml/features/create-cdata-nodes", flag);
        } catch (SAXException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public void setXMLSchema(XMLSchema schema) {
        this.schema = schema;
    }

    public void parse(Reader reader) throws XMLParseException, SAXException, IOException {
        parse(new InputSource(reader));
    }

    public void parse(InputStream in) throws XMLParseException, SAXException, IOException {
        parse(new InputSource(in));
    }

    public XMLDocument getDocument() {
        return (XMLDocument)parser.getDocument();
    }

    private void parse(InputSource source) throws XMLParseException, SAXException, IOException {
        try {
            parser.parse(source);
            if (!preserveWhitespace)
                dropWhitespace(getDocument());
            if (schema != null)
                schema.validate(getDocument());
        } catch (SAXParseException e) {
            throw new XMLParseException(e);
        }
    }

    private static void dropWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE &&
                child.getNodeValue().trim().length() == 0)
                node.removeChild(child);
            else
                dropWhitespace(child);
            child = next;
        }
    }
}
