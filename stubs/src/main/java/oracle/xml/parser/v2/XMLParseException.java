package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

/**
 * Stand-in for the XML parser package that the config tools were written against: a small
 * replacement written here that hands on to Xerces and javax.xml. A parse or validation error,
 * with the position that Xerces reported.
 */
public class XMLParseException extends SAXParseException {

    public XMLParseException(SAXParseException e) {
        super(e.getMessage(), e.getPublicId(), e.getSystemId(),
              e.getLineNumber(), e.getColumnNumber(), e);
    }
}
