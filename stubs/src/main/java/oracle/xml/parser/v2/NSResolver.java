package oracle.xml.parser.v2;

/**
 * Stand-in for the XML parser package that the config tools were written against: a small
 * replacement written here that hands on to Xerces and javax.xml. Maps a prefix of an XPath to its
 * namespace URI.
 */
public interface NSResolver {

    /**
     * Returns null when the prefix is not bound.
     */
    public String resolveNamespacePrefix(String prefix);
}
