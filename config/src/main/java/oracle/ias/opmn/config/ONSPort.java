/*
 * Reads one attribute of the notification server's port element in opmn.xml, such as its local or
 * remote port. getValue loads the document into the inherited m_xdoc and selects the element
 * through the fixed path from buildONSPortXPath. It then returns the attribute named by the
 * caller. Any failure surfaces as ONSPortException, with lower-level errors kept as the cause.
 */
package oracle.ias.opmn.config;

import oracle.ias.opmn.config.exception.ONSPortException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ONSPort extends OpmnCommonNode
{
    public static void main(String[] args)
    {
	if (args.length < 2)
	{
	    System.out.println("Usage: java ONSPort <oracleHome> <portName>");    
	    System.exit(1);
	}
	
	String oracleHome = args[0];
	String portName = args[1];
	
	ONSPort onsPort = new ONSPort(oracleHome);
	
	try
	{
	    // Only the bare value is printed, so a script can capture the output directly.
	    String value = onsPort.getValue(portName);
	    System.out.println(value);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    System.exit(1);
	}	
    }  //end of main()

    /**
     * Constructor
     * 
     * @param  oh  oracle_home of an Oracle installation.
     */
    public ONSPort(String oh)
    {
       super(oh);
    }

    /**
     * 
     * @param  portName local or remote port
     * @return portValue
     * @throws ONSPortException
     */
    public String getValue(String portName) throws ONSPortException
    {
	Element element = null;
	String value = null;
	String exceptionString = null;
	String portXPath = null;
	
	portXPath = buildONSPortXPath();
	String sep = System.getProperty("file.separator");
	m_schemaFile = m_oh+sep+"opmn"+sep+"conf"+sep+"opmn" +".xsd"; 
	m_opmnFile = m_oh+sep+"opmn"+sep+"conf"+sep+"opmn" +".xml";
 	
	try
	{
	    // The file is reloaded on each call, so the value reflects opmn.xml as it is now.
	    m_xdoc = Util.getDoc(m_opmnFile);
	    if (m_xdoc != null)
	    {
		element=traverseToNode(portXPath);
	    }
	    else
	    {
		exceptionString="Fatal Error, failed to get the Dom";
		// Thrown inside the try, so the catch below rewraps it with the port name in the message
		// and keeps this as the cause.
		throw new ONSPortException(exceptionString);
	    }   	
	}
	catch (Exception e)
        {
	    exceptionString = "Failed to get the value for port "+portName;
	    throw new ONSPortException(exceptionString,e);
        }
	
	if (element != null)
        {
	    value = null;
	    // The port name is used directly as the attribute name. For example, "local" reads the
	    // local attribute of the port element. An absent attribute yields an empty string, which
	    // the check below rejects.
	    value = element.getAttribute(portName);
	    
	    if (value == null || value.length() == 0)
	    {
		exceptionString="Warning, null or empty value for this port: "+portName;
		throw new ONSPortException(exceptionString);
	    }
	}           
	else
        {
	    exceptionString="Fatal Error, failed to get the Node by the xpath: "+portXPath;
	    throw new ONSPortException(exceptionString);
	}    
	 
	return value;
    }  //end of getValue()


    /**
     * ONS port
     * @return portXPath
     */
    private String buildONSPortXPath()
    {
 	String onsPortXPath = null;
	
	
	// The path does not depend on any constructor argument, so every instance selects the same
	// element.
	onsPortXPath = "//p:opmn/p:notification-server/p:port";
	
	return onsPortXPath;
    }
	

    
	/**
	 * 
	 * @param  onsPortXPath
	 * @return element
	 * @throws ONSPortException
	 */
    private Element traverseToNode(String onsPortXPath)
      throws ONSPortException
    {
	
	Element element = null;
	String exceptionString = null;
	
	//Declare a namespace context 
	OpmnNSResolver nsc = new OpmnNSResolver();


	try  
	{ 
	    // The resolver lets the p: prefixes in the path be bound to a namespace during evaluation.
	    NodeList nodes = m_xdoc.selectNodes(onsPortXPath,nsc);
	    int cnt = nodes.getLength();
	    if (cnt == 0)
	    {
		//Throw the exception and come out of here
		exceptionString="Fatal error: got zero node by this xPath: "+onsPortXPath;
		// Caught by the catch below and rewrapped, so the caller sees "Failed to traverse to the
		// ONS port" with this message as its cause.
		throw new ONSPortException(exceptionString);
	    }

	    //Get the first node
	    element = (Element)nodes.item(0);
	}
        catch (Exception e)
	{
	    exceptionString="Failed to traverse to the ONS port";
	    throw new ONSPortException(exceptionString,e);
	}
	return element;
    } 

} //end of class
