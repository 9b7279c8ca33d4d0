package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the XML parser package that the config tools were written against: a small
 * replacement written here that hands on to Xerces and javax.xml. A Xerces DOM document that can
 * be searched with XPath and printed.
 */
public class XMLDocument extends DocumentImpl {

    public XMLDocument() {
        super();
    }

    /**
     * Evaluates xpath against this document; its prefixes are bound by the resolver.
     */
    public NodeList selectNodes(String xpath, final NSResolver resolver)
    throws XPathExpressionException {
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = resolver.resolveNamespacePrefix(prefix);
                return (uri == null) ? XMLConstants.NULL_NS_URI : uri;
            }
            public String getPrefix(String uri) {
                return null;
            }
            public Iterator getPrefixes(String uri) {
                return null;
            }
        });
        return (NodeList)xp.evaluate(xpath, this, XPathConstants.NODESET);
    }

    /**
     * Writes the document as indented XML; CDATA sections stay CDATA.
     */
    public void print(OutputStream out) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
            t.transform(new DOMSource(this), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException("cannot print the document: " + e.getMessage());
        }
    }
}
