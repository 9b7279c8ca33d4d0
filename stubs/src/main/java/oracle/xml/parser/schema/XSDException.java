package oracle.xml.parser.schema;

/**
 * Stand-in for the XML parser package that the config tools were written against: a small
 * replacement written here that hands on to Xerces and javax.xml. A schema that cannot be read or
 * built.
 */
public class XSDException extends Exception {

    public XSDException(String message) {
        super(message);
    }
}
