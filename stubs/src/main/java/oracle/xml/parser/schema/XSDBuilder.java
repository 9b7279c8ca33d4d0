package oracle.xml.parser.schema;

import java.net.URL;

import org.apache.xerces.jaxp.validation.XMLSchemaFactory;
import org.xml.sax.SAXException;

/**
 * Stand-in for the XML parser package that the config tools were written against: a small
 * replacement written here that hands on to Xerces and javax.xml. Builds an XMLSchema from an
 * .xsd file.
 */
public class XSDBuilder {

    public XMLSchema build(URL url) throws XSDException {
        try {
            return new XMLSchema(new XMLSchemaFactory().newSchema(url));
        } catch (SAXException e) {
            throw new XSDException("cannot build the schema " + url + ": " + e.getMessage());
        }
    }
}
