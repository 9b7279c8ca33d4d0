/*
 * Checks, adds and removes process-type elements of one ias-component in opmn.xml, using the
 * document m_xdoc and the helpers traverseToIasComponent, hasChild, isExisting, appendSubTree and
 * writeOut, which this class uses without declaring. An instance is bound to one home and one
 * component id; main calls init before any other method. Each modifying public method finds the
 * target component, changes the shared document and then writes it out, wrapping any failure in
 * OC4JInstanceException. main is a driver that reports whether a home3 process-type exists and
 * then adds one from a file or from a built-in string.
 */
package oracle.ias.opmn.config;

import oracle.ias.opmn.config.exception.OC4JInstanceException;
import oracle.ias.opmn.config.exception.OC4JPortException;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OC4JInstance  extends OpmnCommonNode  {
    public static void main( String [] args ) {
	if( args.length == 0 ) {
	    System.out.println( "Usage: java OC4JInstance [-f fileName] <-o oracleHome> <-i iasComponentId>" );
	    System.exit( 1 );
	}
	// getValue returns null for an absent flag, so a missing -o or -i is passed on as null without
	// a usage error.
	String fileName	= getValue( "-f", args );
	String oracleHome	= getValue( "-o", args );
	String iasComponentId = getValue( "-i", args );
	OC4JInstance d = new OC4JInstance( oracleHome, iasComponentId );
	try {
	    d.init();
	}
	catch( Exception e ) {
	    System.out.println( e.getMessage() );
	    e.printStackTrace();
	    System.exit( 1 );
	}

	// Built-in snippet used only when no -f file is given; addByStr takes its first process-type,
	// home3.
	String s = "<ias-component id=\"OC4J\"><process-type id=\"home3\" module-id=\"OC4J\" status=\"enabled\"><start timeout=\"600\" retry=\"2\"/><stop timeout=\"120\"/><restart timeout=\"720\" retry=\"2\"/><port id=\"ajp\" range=\"3301-3400\"/><port id=\"rmi\" range=\"3201-3300\"/><port id=\"jms\" range=\"3701-3800\"/><process-set id=\"default_island\" numprocs=\"1\"/></process-type></ias-component>";
	try {
	    if(  d.isExistingOC4J( iasComponentId, "home3" ) )
		System.out.println( "exisiting home3 in " + iasComponentId );
	    else {
		System.out.println( "no home3 in " + iasComponentId );
	    }
	}
	catch( OC4JInstanceException e ) {
	    System.out.println( e.getMessage() );
	    e.printStackTrace();
	    System.exit( 1 );
	}
	try {
	    if( fileName != null )
		d.addBySnippet( fileName );
	    else
		d.addByStr( s );
	}
	catch( OC4JInstanceException e ) {
	    System.out.println( e.getMessage() );
	    e.printStackTrace();
	    System.exit( 1 );
	}
	d.cleanUp();
    }
    
    /**
     * Returns the argument after the first occurrence of flag, or null when flag is absent.
     * Example: {"-o","/oh","-i","OC4J"} with "-i" gives "OC4J". A flag given as the last argument,
     * with no value after it, prints usage and exits.
     */
    private static String getValue( String flag, String [] args )  {
	String value = null;
	for( int i = 0; i < args.length; i++ ) {
	    if( args[i].equals( flag ) ) {
		if( i + 1 < args.length) {
		    value = args [i + 1];
		    break;
		}
		else
		    printUsageAndExit();
	    }
	}
	return value;
    }
    
    private static void printUsageAndExit() {
	System.out.println( "Usage: java OC4JInstance [-f fileName] <-o oracleHome> <-i iasComponentId>\n" );
	System.exit( 1 );
    }



    // constructor
    public OC4JInstance( String oracleHome, String iasComponentId  ) {
	super( oracleHome );
	m_iasComponentId = iasComponentId;
    }

    /**
     * Reports whether the named component has a process-type with the given id, as judged by
     * hasChild. Any failure during lookup is wrapped in OC4JInstanceException.
     */
    public synchronized boolean isExistingOC4J( String iasComponentId, String processTypeId ) throws OC4JInstanceException {
	boolean dupName = false ;
	try 
	{
	    String nodeName = "NODENAME_FOO"; //not used
	    Element iasComponent = traverseToIasComponent( nodeName, iasComponentId );
	    dupName = hasChild( iasComponent, "process-type", processTypeId );
	}
	catch( Exception e ) {
	    throw new OC4JInstanceException( "failed to get the snippet root element", e );
	}
	return dupName;
    }

    /**
     * Parses the snippet string, finds the component for m_iasComponentId and imports the snippet
     * into m_xdoc. It takes the first process-type at any depth in the snippet, adds a copy when
     * no process-type with that id exists, and then writes the file. Being synchronized, it runs
     * one at a time with the other synchronized methods that edit the same m_xdoc.
     */
    public synchronized void addByStr( String str ) throws OC4JInstanceException {
	XMLDocument doc = null;
	Element iasComponent = null;
	Element newProcessType = null;
	try {
	    doc = Util.getDocByString( str );
	    if( doc == null )
		throw new OC4JInstanceException( "failed to get Dom for the snippet\n" );
	    Element docRoot = doc.getDocumentElement();
	    if( docRoot == null )
		throw new OC4JInstanceException( "failed to get the snippet Tree Root Element\n" );
	    String nodeName = "NODENAME_FOO"; //not used
	    iasComponent = traverseToIasComponent( nodeName, m_iasComponentId );
	    Element theRoot = (Element)m_xdoc.importNode( docRoot, true );
	    NodeList ptl = theRoot.getElementsByTagName( "process-type" );
	    // A snippet without any process-type is rejected here, and the exception is rewrapped by
	    // the catch below.
	    if( ptl.getLength() > 0 )
		newProcessType = (Element)ptl.item( 0 );
	    else
		throw new OC4JInstanceException( "invalid snippet" );
	    if( isExisting( iasComponent, newProcessType ) ) 
		return;   // already there
	}
	catch( Exception e ) {
		e.printStackTrace();
	    throw new OC4JInstanceException( "failed to get the snippet root element", e );
	}
	try {
	    // A rebuilt copy of newProcessType is appended, not the imported node itself.
	    appendSubTree( m_xdoc, iasComponent, newProcessType );
	}
	catch( Exception e ) {
	    throw new OC4JInstanceException( "append subTree failed", e );
	}
	try {
	    writeOut();
	}
	catch( Exception e ) {
	    throw new OC4JInstanceException( "faild to write DOM to opmn.xml", e );
	}
    }
    
    /**
     * Reads the whole file as UTF-8 and delegates to addByStr, which supplies the locking; the
     * file read itself is not synchronized.
     */
    public void addBySnippet( String fileName ) throws OC4JInstanceException {
	String str = null;
	try {
	    str = new String( java.nio.file.Files.readAllBytes( new java.io.File( fileName ).toPath() ), "UTF-8" );
	}
	catch( java.io.IOException e ) {
	    throw new OC4JInstanceException( "failed to read the snippet file " + fileName, e );
	}
	addByStr( str );
    }

    /**
     * Removes the process-type with the given id from the bound component and writes the file,
     * refusing to remove the component's only process-type.
     */
    public synchronized void  remove( String processTypeId ) throws OC4JInstanceException {
	Element iasComponent = null;
	Node node = null;
	String nodeName = "NODENAME_FOO"; //not used
	try {
	    iasComponent = traverseToIasComponent( nodeName, m_iasComponentId );
	}
	catch( Exception e ) {
	    OC4JInstanceException ee = new OC4JInstanceException( "failed to get the ias-component" );
	    ee.initCause( e );
	    throw ee;
	}
	String xPath = buildXPath( processTypeId );
	try {
	    // The XPath must select exactly one node; zero or several matches raise an exception
	    // before anything is changed.
	    node = traverseToNode( xPath );

	}
	catch( Exception e ) {
	    OC4JInstanceException ee = new OC4JInstanceException( "failed to get the process-type" );
	    ee.initCause( e );
	    throw ee;
	}
	
	// the framework does not allow to remove the last process-type in 
	//   an ias-component. need to complete this reason to the exception
	// code
	// Counts process-type elements at any depth below the component.
	NodeList nl = iasComponent.getElementsByTagName( "process-type" );
	// This check runs after the node lookup, so an unknown id fails with the lookup error rather
	// than this one.
	if( nl.getLength() == 1 ) 
	    throw new OC4JInstanceException( "This is the last process-type in ias-component. Removing it is not allowed." );

	try {
	    // The XPath's last step selects a direct process-type child of an ias-component, which is
	    // the relationship removeChild requires.
	    iasComponent.removeChild( node );
	}
	catch( Exception e ) {
	    OC4JInstanceException ee = new OC4JInstanceException( "failed to remove the process-type" );
	    ee.initCause( e );
	    throw ee;
	}
	try {
	    writeOut();
	}
	catch( Exception e ) {
	    OC4JInstanceException ee =new OC4JInstanceException( "failed to write the opmn.xml file");
	    ee.initCause( e );
	    throw ee;
	}
    }

    private String buildXPath( String processTypeId ) {
	StringBuffer sb = new StringBuffer();
	sb.append( "//p:opmn/p:process-manager/p:ias-instance/p:ias-component" );
	sb.append( "[@id=");
	sb.append( "'");
	sb.append( m_iasComponentId );
	sb.append( "']" );
	sb.append( "/p:process-type");
	sb.append( "[@id='" );
	sb.append( processTypeId  );
	sb.append( "']" );
	return sb.toString();
    }

    private synchronized Node traverseToNode( String xPath ) throws OC4JPortException {
	Node myNode = null;
	//	evaluate the xPath against the document; exactly one node
	//       must match, otherwise an exception is thrown.
	OpmnNSResolver nr = new OpmnNSResolver();
	try {
	    NodeList nl = m_xdoc.selectNodes( xPath, nr );
	    int size = nl.getLength();
	    if( size == 0 ) {
		String mes =  "Fatal error: got zero node by this xPath: " + xPath;
		throw new OC4JPortException( mes );
	    }
	    else if( size > 1 )  {
		String mes =  "Fatal error: got more than one node by this xPath: " + xPath;
		throw new  OC4JPortException( mes );
	    }
	    else
		myNode = nl.item( 0 );
	} 
	catch( Exception e ) {
	    // The zero-node and many-node exceptions thrown inside the try are also caught here, so
	    // callers always get this message, with the specific one as the cause.
	    throw new OC4JPortException( "Failed to traverse to the OC4J port", e );
	}
	return myNode;
    } 

    // added fields
    private String m_iasComponentId = null;
    
} // public class
