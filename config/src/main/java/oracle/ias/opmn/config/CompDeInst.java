/*
 * Deletes an ias-component, or a single process-type inside one, from the opmn.xml file under the
 * given home directory, then writes the edited document back to that same file. main stores the
 * arguments in static fields and loads the DOM into the shared xdoc. It then calls
 * traverseToInstance, lookupComponentRoot and, when a fourth argument is given, removeProcessType,
 * in that order, because each step needs the element the previous one returned. On any failure the
 * tool prints a message and ends the JVM with status 1 instead of returning an error.
 */
package oracle.ias.opmn.config;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CompDeInst{
    public static void main( String [] args ) {
	// Three arguments remove the whole component; a fourth argument names one process-type to
	// remove instead.
	if( args.length != 3 && args.length != 4 ) {
	    System.out.println("Usage: java oracle.ias.opmn.opmnconfig.CompDeInst <oraclehome> "+
			       "<component-id> <ias-instance-id> [process_type_id]" );
	    System.out.println("  note: opmn.xsd and opmn.xml must be located in $ORACLE_HOME/opmn/conf/");
	    System.out.println("        process_type_id is only needed if you are removing a process-type (an oc4j instance is a process-type to opmn)");
	    System.exit(1);
	}
	String oraclehome = args[0];
	componentID	= args[1];
	instanceID = args[2];
	if( args.length == 4 )
	    m_pt = args[3];
	String separator =  System.getProperty( "file.separator" );
	schemaDocFile = oraclehome + separator + "opmn"+ separator + "conf" + separator + "opmn" + ".xsd";
	// Example: home /u01/oh with separator "/" gives /u01/oh/opmn/conf/opmn.xml, which is both the
	// file read here and the file overwritten at the end.
	opmnFile = oraclehome + separator + "opmn"+ separator + "conf" + separator + "opmn" + ".xml";
	try {
	    // xdoc must be assigned before traverseToInstance runs, because that method reads the
	    // static field directly rather than taking the document as a parameter.
	    xdoc = Util.getDoc( opmnFile );
	    if( xdoc == null ) {
		System.out.println("Fatal Error, failed to get the Dom" );
		System.exit(1);
	    }
	    Element iasInstance = traverseToInstance( instanceID );
	    Element component = lookupComponentRoot( iasInstance, componentID );
	    if( component != null ) {
		// Even with a process-type id, removeProcessType may drop the whole component when it
		// holds no process-type or only the matching one.
		if( m_pt != null )
		    removeProcessType( iasInstance, component, m_pt );
		else
		    iasInstance.removeChild( component );
	    }
	    else {
                System.out.println("Error: can not remove, there is no ias component with that ID: "+
				   componentID );
		System.exit( 1 );
	    }
	    // The file is written only after a successful removal; every earlier failure exits first,
	    // so opmn.xml on disk stays untouched.
	    Util.writeDoc( xdoc, opmnFile );
	    xdoc = null;
	} 
	catch( DOMException e ) {
	    System.out.println(" failed to remove a component" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println(" failed to remove a component" + e.getMessage() );
	    e.printStackTrace();
	    System.exit(1);
	}
    }

    /**
     * Returns the first ias-instance, at any depth below the first process-manager element, whose
     * id attribute equals instanceId. It never returns null: no instances, no match, or a missing
     * process-manager (which makes pm0 null) all end in exit(1).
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
		System.out.println( " failed to get the ias-instance" );
		System.exit(1);
	    }
	}
	catch( DOMException e ) {
	    System.out.println( " failed to get the ias-instance" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println( " failed to get the ias-instance" +   e.getMessage()  );
	    e.printStackTrace();
	    System.exit(1);
	}
	return instance;
    }


    /**
     * Returns the first ias-component anywhere below the instance whose id equals componentID. It
     * returns null when components exist but none match, and exits when the instance has no
     * ias-component at all.
     */
    private static Element lookupComponentRoot( Element iasInstance, String componentID ) {
	Element component = null;
	try {
	    NodeList coms = iasInstance.getElementsByTagName( "ias-component" );
	    int size = coms.getLength();
	    if( size != 0 ) {
		for( int i = 0; i < size; i++ ) {
		    Element comp = (Element)coms.item( i );
		    String id =   comp.getAttribute( "id" );
		    if( id.equals( componentID ) )
			return comp;
		}
	    }
	    else {
		System.out.println("Error: No ias-component at all under this ias-instance " );
		System.exit(1);
	    }
	} 
	catch( DOMException e ) {
	    System.out.println(  "failed to lookup ias-component" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println(  "failed to lookup ias-component" + e.getMessage() );
	    e.printStackTrace();
	    System.exit(1);
	}
	return component;	
    }
    /**
     * With no process-type, the component is removed. A single process-type is removed together
     * with its component when its id matches; otherwise the tool exits. With several, only the
     * matching process-type element is removed.
     */
    private static void removeProcessType( Element instance, Element component, 
					   String pt) { 
	try {
	    NodeList  processTypes = component.getElementsByTagName( "process-type" );
	    int length = processTypes.getLength();
	    if( length == 0 ) {
		instance.removeChild( component );
	    }
	    else if( length == 1 ) {
		Element pt0 = (Element)processTypes.item( 0 );
		String id = pt0.getAttribute( "id" );
		if( id.equals( pt ) )
		    instance.removeChild( component );
		else {
		    System.out.println( "Error: the specified process-type does not exist" );
		    System.exit( 1 );
		}
	    }
	    else {
		// With several process-types only the first whose id equals pt is removed; if none
		// matches, the same error as for a sole process-type is printed.
		for( int i = 0; i < length; i++ ) {
		    Element processType = (Element)processTypes.item( i );
		    String id = processType.getAttribute( "id" );
		    if( id.equals( pt ) ) {
			// removeChild requires processType to be a direct child of component; a deeper match
			// found by getElementsByTagName makes it throw a DOMException, which the catch below
			// turns into exit(1).
			component.removeChild( processType );
			return;
		    }
		}
		System.out.println( "Error: the specified process-type does not exist" );
		System.exit( 1 );
	    }
	} 
	catch( DOMException e ) {
	    System.out.println( "failed to remove process-type" );
	    e.printStackTrace();
	    System.exit(1);
	}
	catch( Exception e ) {
	    System.out.println( "failed to remove process-type" + e.getMessage() );
	    e.printStackTrace();
	    System.exit(1);
	}
    }
    
    // data	
    private static String schemaDocFile = null;
    private static String opmnFile = null;
    /**
     * Set from the second argument and read only by main.
     */
    private static String componentID = null;
    private static String instanceID = null;
    /**
     * Stays null with three arguments, which selects removal of the whole component.
     */
    private static String m_pt = null;
    
    /**
     * Shared DOM of opmn.xml, read by traverseToInstance and released after the write.
     */
    private static XMLDocument xdoc = null;
}
