package oracle.ias.opmn.config;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;

/**
 * Static helpers for reading and writing XML with the Oracle parser. The synchronized methods lock
 * the Util class, so their parses and writes never run at once.
 */
public class Util {
    /**
     * build a URL instance from a string.
     *
     * @param spec     the string that would be used to build the URL
     * @return         the URL instance constructed using spec string.
     * @exception      MalformedURLException
     */
    public static java.net.URL createURL(final String spec)
    throws java.net.MalformedURLException {
        java.net.URL urlobj = null;
        try {
            urlobj = new java.net.URL(spec);
        } catch (java.net.MalformedURLException ex) {
            java.io.File fobj = new java.io.File(spec);
            StringBuffer sbuf = new StringBuffer("file://");
            try {
                String path = fobj.getAbsolutePath();
                String fSep = System.getProperty("file.separator");
                // Only a one-character separator is converted; any other path is used as is.
                if (fSep.length() == 1) {
                    char sep = fSep.charAt(0);
                    if (sep != '/')
                        path = path.replace(sep, '/');
                    if (path.charAt(0) != '/')
                        path = '/' + path;
                }
                sbuf.append(path);
                urlobj = new java.net.URL(sbuf.toString());
            } catch (java.net.MalformedURLException e) {
                throw e;
            }
        }
        return urlobj;
    }

    /**
     * serialize the document to a byte array and build an InputStream from 
     * the byte array.
     *
     * @param  xdoc  document to be transfer into InputStream
     * @exception IOException
     */
    public static java.io.InputStream getInputStream(Document xdoc)
    throws java.io.IOException {
        // The whole document is serialized into memory, so the returned stream reads a snapshot
        // taken at this call.
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        ((XMLDocument)xdoc).print(bos);
        return new java.io.ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * serialize the input xdoc into a file.    
     * @param xdoc  the xml document to be serialized
     * @param xmlFileName  the file to write to
     * @exception java.io.IOException
     */
    public static synchronized void writeDoc(XMLDocument xdoc, final String xmlFileName)
    throws java.io.IOException {        
            java.io.FileOutputStream fos = null;

            try {
                // Opening the stream truncates an existing file, so the old content is gone before
                // printing starts.
                fos = new java.io.FileOutputStream(xmlFileName);
                xdoc.print(fos);
                fos.close();
            } catch (java.io.FileNotFoundException fne) {
                throw new java.io.IOException(
                   "File to write to is not found\n" + fne.getMessage());
            } catch (java.io.IOException ioe) {
                throw new java.io.IOException(ioe.getMessage());
            } finally {
                if (fos != null)
                    fos.close();
            }
    }


    /**
     * get an XMLDocument object that represents the xml descriptor file.
     * @param fileName  the file that represents the xml decsriptor file
     * @return          the XMLDocument object built from fileName
     * @exception       Exception
     */
    public static synchronized XMLDocument getDoc(final String fileName) 
    throws Exception {
        XMLDocument xdoc = null;
        java.io.FileInputStream reader = null;
        DOMParser parser = null;
        try {
            // Open the file as bytes, so the parser reads it in the encoding it declares
            reader = new java.io.FileInputStream(fileName);

            // Create a new DOMParser object
            parser = new DOMParser();

            // Whitespace-only text between elements is dropped, so the layout of a rewritten file
            // comes from the printer.
            parser.setPreserveWhitespace(false);            

            // non-validating
            parser.setValidationMode(0);
            // CDATA sections stay CDATA nodes, so printing writes them back as CDATA.
            parser.retainCDATASection(true);
            
            // parsing
            parser.parse(reader);
            xdoc = parser.getDocument();
           
        } catch (java.io.FileNotFoundException xcpt0) {
            throw new Exception("File not found. can not build DOM " + 
                                xcpt0.getMessage());                            
        } catch (XMLParseException xcpt1) {
            throw new Exception("caught XMLParseException. cannot build DOM "+
                                xcpt1.getMessage());
        } catch (org.xml.sax.SAXException xcpt2) {
            throw new Exception("caught SAXException. cannot build DOM "+
                                xcpt2.getMessage());            
        } catch (java.io.IOException xcpt3) {
            throw new Exception("caught IOException. cannot build DOM" +
                                xcpt3.getMessage());
        } finally {
            // An exception thrown while closing replaces any exception already leaving the try
            // block.
            if(reader != null) {
                try {
                    reader.close();
                } catch(java.io.IOException ioe) {
                    throw new Exception("can not close FileReader. " +
                                        ioe.getMessage());                            
                }
            }
        }

        return xdoc;
    }


    /**
     * get an XMLDocument object that represents the xml descriptor.
     * @param xmlStr    the string that represents the xml decsriptor
     * @return          the XMLDocument object built from xmlStr
     */
    public static synchronized XMLDocument getDocByString(final String xmlStr)
    throws Exception {
        XMLDocument xdoc = null;        
        DOMParser parser = null;

        // Create a new DOMParser object
        parser = new DOMParser();

        parser.setPreserveWhitespace(false);

        // non-validating
        parser.setValidationMode(0);
        parser.retainCDATASection(true);

        // parsing
        parser.parse(new java.io.StringReader(xmlStr));
        xdoc = parser.getDocument();

        return xdoc;
    }

}
