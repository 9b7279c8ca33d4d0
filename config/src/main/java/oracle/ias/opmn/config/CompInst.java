/*
 * Merges a component snippet file into opmn.xml. If the ias-instance has no element with the
 * snippet root's tag and id, the whole snippet is copied under the instance; otherwise only the
 * snippet's first process-type is added to the existing ias-component. main loads opmn.xml into
 * the shared xdoc and imports the snippet root into that document. It picks one of the two paths
 * through isExisting, then re-parses the serialized result with a schema-configured parser and
 * writes the file only if that parse succeeds. Failures print a message or stack trace and exit
 * with status 1.
 */
package oracle.ias.opmn.config;

import java.io.IOException;
import java.io.InputStream;

import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CompInst
{
        public static void main( String [] args ) {
	// Exactly three arguments are accepted; there is no optional fourth argument here.
	if( args.length != 3 ) {
	    System.out.println("Usage: java oracle.ias.opmn.opmnconfig.CompInst <oraclehome> "+
			       "<component.xml> <ias-instance-id>" );
	    System.out.println("  note: opmn.xsd and opmn.xml must be located in $ORACLE_HOME/opmn/conf/");
	    System.out.println("        component.xml: full path to the snippet file name ");
	    System.out.println("        ias-instance-id: this id is in opmn.xml file. Installer created this id");
	    System.exit(1);
	}
	String oraclehome = args[0];
	componentFile = args[1];
	String instanceId = args[2];

	String separator =  System.getProperty( "file.separator" );
	// Example: home /u01/oh with separator "/" gives /u01/oh/opmn/conf/opmn.xsd, the schema used
	// for the check after the merge.
	schemaDocFile = oraclehome + separator + "opmn"+ separator + "conf" + separator + "opmn" + ".xsd";
	opmnFile = oraclehome + separator + "opmn"+ separator + "conf" + separator + "opmn" + ".xml";
	try {
	    // xdoc must be loaded before traverseToInstance and getComponentRoot, since both read this
	    // static field.
	    xdoc = Util.getDoc( opmnFile );
	    if( xdoc == null ) {
		System.out.println("Fatal Error, failed to get the Dom" );
		System.exit(1);
	    }
	    Element iasInstance = traverseToInstance( instanceId );	
	    // The returned snippet root is already owned by xdoc, so its tag and attributes can be
	    // compared and copied without cross-document errors.
	    Element component = getComponentRoot( componentFile );
	    // The match uses the snippet root's tag name and id, for example ias-component id="OC4J",
	    // against all descendants of the chosen instance.
	    if( !isExisting( iasInstance, component ) )
		appendSubTree( xdoc, iasInstance, component );
	    else
		appendProcessType( iasInstance, component );
	    // Serializes the edited DOM so the parser below can read it back from a stream.
	    InputStream ins = Util.getInputStream( xdoc );
	    // parse the result, which is only to validate the change
	    DOMParser parser = getParserWithoutFlag( schemaDocFile );
	    if( parser == null )  {
		System.out.println("Error: can not get a parser" );
		System.exit(1);
	    }
	    // Any exception from this parse is caught below and exits before writeDoc runs, so
	    // opmn.xml is left unchanged when the re-parse fails.
	    parser.parse(ins);
	    // now persitent the new tree
	    Util.writeDoc( xdoc, opmnFile );
	    xdoc = null;
	} 
        catch( XMLParseException e ) { 
	    e.printStackTrace(); 
	    System.exit(1);
	}
        catch( SAXException e ) {  
	    e.printStackTrace(); 
	    System.exit(1);
	}
	catch( DOMException e ) {
	    e.printStackTrace(); 
	    System.exit(1);
	}
	catch( Exception e ) {  
	    e.printStackTrace(); 
	    System.exit( 1 );
	}
    }

    /**
     * Same lookup as the removal tool: the first ias-instance under the first process-manager
     * whose id equals instanceId. It returns non-null or exits.
     */
    private static Element traverseToInstance( String instanceId ) {
	Element instance = null;
	String iasInstanceId = null ;
	int i;
	//	the following implementation assumes:
	//                instance id is compared to the xml DOM tree
	//                it only returns the first matching instance, though 
	//                there shall be only one.
	try {
	    Element el = xdoc.getDocumentElement();
	    NodeList pm = el.getElementsByTagName("process-manager");
	    Element pm0 = (Element)pm.item( 0 );
	    NodeList instances = pm0.getElementsByTagName("ias-instance" );
	    int size = instances.getLength();
	    if( size != 0 ) {
		for( i = 0; i < size; i++ ) {
		    Element iasInstance = (Element)instances.item( i );
		    iasInstanceId = iasInstance.getAttribute( "id" );
		    if( iasInstanceId.equals( instanceId ) ) {
			instance = iasInstance;
			break;
		    }
		}
	    }
	    else {
		System.out.println( "Error: No ias instance to append to" );
		System.exit( 1 );
	    }
	    if( instance == null ) {
		System.out.println( "Error: No ias instance to append to");
		System.exit(1);
	    }
	}
	catch( DOMException e ) {
	    System.out.println( "failed to find the ias-instance" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println( "failed to find the ias-instance" + e.getMessage() );
	    e.printStackTrace();
	    System.exit(1);
	}
	return instance;
    }


    
    /**
     * Loads the snippet file and returns a deep copy of its root element owned by xdoc, which must
     * already be loaded.
     */
    private static Element getComponentRoot( String compFile ) {
	Element root = null;
	try {
	    XMLDocument doc = Util.getDoc( compFile );
	    if( doc == null ) {
		System.out.println( "failed to get Dom for the snippet");
		System.exit(1);
	    }
	    Element docRoot = doc.getDocumentElement();
	    if( docRoot == null ) {
		System.out.println( "failed to get the component Tree RootElement ");
		System.exit(1);
	    }
	    // With deep set to true, importNode copies all attributes and descendants; the snippet's
	    // own document is no longer needed after this.
	    root = (Element)xdoc.importNode( docRoot, true );
	}
	catch( DOMException e ) {
	    System.out.println( "failed to get the snippet root element" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println( "failed to get the snippet root element" + e.getMessage() );
	    e.printStackTrace();
	    System.exit(1);
	}
	return root;
    }

    /**
     * True when some descendant of iasInstance has the same tag name as component and an equal id
     * attribute. main calls it with an instance and a snippet root, and appendProcessType calls it
     * with an ias-component and a process-type.
     */
    private static boolean isExisting( Element iasInstance, Element component) {
	Element comp = null;
	int i;
	boolean found = false;
	String tagName = component.getTagName();
	String id = null;
	try {
	    NodeList coms = iasInstance.getElementsByTagName( tagName );
	    int size = coms.getLength();
	    if( size != 0 ) {
		String compid =  component.getAttribute( "id" );
		for( i = 0; i < size; i++ ) {
		    comp = (Element)coms.item( i );
		    id = comp.getAttribute( "id" );
		    if( id.equals( compid ) ) {
			found = true;
			break;
		    }
		}
	    }
	}
	catch( DOMException e ) {
	    System.out.println( "failed to know whether " + tagName + " exist" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println( e.getMessage() );
	    e.printStackTrace();
	    System.exit(1);
	}
	return found;
    }

    /**
     * Runs when the component already exists. It finds the existing ias-component whose id equals
     * the snippet root's id, takes the snippet's first process-type, and exits if one with that id
     * is already present; otherwise it copies it in.
     */
    private static void appendProcessType( Element iasInstance, Element component ) {
	Element oc4j = null;
	Element ptRoot = null;
	int i;
	String compId = component.getAttribute( "id" );
	try {
	    // The search always uses the ias-component tag, whatever the snippet root's tag name is.
	    NodeList coms = iasInstance.getElementsByTagName( "ias-component" );
	    int size = coms.getLength();
	    if( size != 0 ) {
		Element comp = null;
		String id = null;
		for( i = 0; i < size; i++ ) {
		    comp = (Element)coms.item( i );
		    id = comp.getAttribute( "id" );
		    if( id.equals( compId ) ) {
			oc4j = comp;
			break;
		    }
		}
		
	    }
	    else
		System.out.println( "try to appendProcessType, but there is no component in ias-instance "+
				    "this should never happen" );
	}
	catch( DOMException e ) {
	    System.out.println(  "failed to get the existing ias-component" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println(  "failed to get the existing ias-component" + e.getMessage() );
	    e.printStackTrace();
	    System.exit(1);
	}
		
	try {
	    NodeList coms =  component.getElementsByTagName( "process-type" );
	    int size = coms.getLength();
	    if( size > 1 )
		System.out.println( "Warning: more than one process-type Element in the snippet. only the 1st one is appended" );
	    // item(0) gives null when the snippet has no process-type element, and that null is then
	    // passed to isExisting.
	    ptRoot = (Element)coms.item( 0 );
	}
	catch( DOMException e ) {
	    System.out.println(  "failed to get new process-type from snippet" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println( "failed to get new process-type from the snippet"  + e.getMessage() );
	    e.printStackTrace();
	    System.exit(1);
	}
	if( isExisting( oc4j, ptRoot ) ) {
	    // do not allow to add a j2ee instance with an dulicated name
	    // because we use that name to start/stop/status
	    System.out.println("Error: can not append, there is a same named  process type element  in the exisitng ias-instance.ias-component" );
	    System.exit(1);
	}
	else
	    appendSubTree( xdoc, oc4j, ptRoot );
    }


    /**
     * Rebuilds source as a new element under parent. The new element is created in parent's
     * namespace with source's node name, gets every attribute except one named exactly xmlns, and
     * then receives each child node through a recursive call. Because top is appended before the
     * recursion, the children land under the new copy rather than under the source tree.
     */
    private static void appendSubTree( XMLDocument rootDocument, Element parent, Element source ) {
	String tagName = source.getNodeName();
	Element top = null;
	String curNSURI = parent.getNamespaceURI();
	// need to replace this by some better code
	try {
	    // Taking the namespace URI from parent puts the copy in the parent's namespace, whatever
	    // namespace source had.
	    top = rootDocument.createElementNS( curNSURI, tagName );
	}
	catch( Exception e ) {
	    System.out.println(  "failed to create a new element" );
	    System.exit(1);
	}
	// copy the attributes , but there is a problem here
	//  the problem us : getAttributes() will also map xmlns, the namespace 
	//   info. When we do parent.setAttribute( name, value ), name and value
	//   are the returned values of the child.getName() and child.getNodeValue()
	//   where name == xmls:oc4j and value ==  http://j2ee.b..../zzzz
	//  And because of this , the resulting opmn.xml file is ill-formed, though 
	//  it looks ok.

	NamedNodeMap attrs =   source.getAttributes();
	for( int ii = 0; ii < attrs.getLength(); ii++ ) {
	    Node attr = attrs.item( ii );
	    // skip namespace
	    String name = attr.getNodeName();
	    if( name.equals( "xmlns" ) )
		continue;
	    else {
		try {
		    top.setAttribute( attr.getNodeName(), attr.getNodeValue() );
		}
		catch( Exception e ) {
		    System.out.println(  "can not set Attribute to a new element" );
		    System.exit(1);
		}
	    }
	}
	// copy the child with a  recursive call
	Node appended = null;
	try {
	    // appendChild returns the node it appended, here top, which becomes the parent for the
	    // recursive copies.
	    appended = parent.appendChild( top );
	}
	catch( Exception e ) {
	    System.out.println( "can not append a new element" );
	    System.exit(1);
	}
	NodeList cs = source.getChildNodes();
	if( cs != null ) {
	    int size = cs.getLength();
	    for( int i = 0; i < size; i++ ) {
		Element child = (Element)cs.item( i );
		
		appendSubTree( rootDocument, (Element)appended, child); 
	    }
	}
    }
    
    /**
     * Creates a DOM parser that uses the schema compiled from the given path, drops ignorable
     * whitespace and keeps CDATA sections. Every exception during setup exits the JVM, so the
     * method either returns the parser or does not return.
     */
    public static DOMParser getParserWithoutFlag( String schemaDocStrPath) {
	DOMParser parser = null;
	parser = new DOMParser();
	try {
	    XSDBuilder sb = new XSDBuilder();
	    // The schema is built from the URL that Util.createURL makes from the file path.
	    parser.setXMLSchema( sb.build(Util.createURL( schemaDocStrPath ) ) );
	    parser.setPreserveWhitespace( false );
	    parser.retainCDATASection( true );
	    parser.setValidationMode( 0 );
	}
	catch( XSDException e ) {
	    System.out.println( "failed to validate changes\n" + e.getMessage() );
	    System.exit(1);
	}
	catch( IOException e ) {
	    System.out.println( "failed to validate changes\n" + e.getMessage() );
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println( "failed to validate changes\n" + e.getMessage() );
	    System.exit(1);
	}
	return parser;
    }
    
    // data
    private static String schemaDocFile = null;
    /**
     * Path of opmn.xml, both read at start and overwritten after the validating parse.
     */
    private static String opmnFile = null;
    /**
     * Path of the snippet file given as the second argument.
     */
    private static String componentFile = null;
    /**
     * Shared DOM of opmn.xml that every helper reads and that owns all imported and copied
     * elements.
     */
    private static XMLDocument xdoc = null;
    private static String m_j2eeComponentID = "OC4J";
    
    

}
