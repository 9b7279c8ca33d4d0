package oracle.xml.parser.schema;

import java.io.IOException;

import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stand-in for the XML parser package that the config tools were written against: a small
 * replacement written here that hands on to Xerces and javax.xml. A built XML schema.
 */
public class XMLSchema {

    private Schema schema;

    XMLSchema(Schema schema) {
        this.schema = schema;
    }

    /**
     * Throws a SAXParseException at the first violation.
     */
    public void validate(Node node) throws SAXException, IOException {
        schema.newValidator().validate(new DOMSource(node));
    }
}
