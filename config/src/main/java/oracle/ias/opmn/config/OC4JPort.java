/*
 * Reads one attribute of an OC4J port element from opmn.xml under the installation home. The three
 * ids given to the constructor pick the ias-component, the process-type and the port.
 * getAttributeValuebyName builds an XPath from them, loads the document into the inherited m_xdoc,
 * finds the element with traverseToNode and returns the named attribute. Every failure, including
 * a missing or empty attribute, surfaces as OC4JPortException.
 */
package oracle.ias.opmn.config;

import oracle.ias.opmn.config.exception.OC4JPortException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OC4JPort extends OpmnCommonNode
{
    public static void main(String[] args)
    {
	if (args.length == 0)
	{
	    System.out.println("Usage: java OC4JPort <oracleHome>");    
	    System.exit(1);
	}
	
	String oracleHome = args[0];
	// The ids passed here match the field defaults, so this looks up the home instance's
	// default-web-site port.
	OC4JPort oc4jPort = new OC4JPort(oracleHome,"OC4J","home","default-web-site");
	
	try
	{
	    String value = oc4jPort.getAttributeValuebyName("protocol");
	    System.out.println("protocol is "+value);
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
    public OC4JPort(String oh,String iasComponentId,String processTypeId,String portId)
    {
       super(oh);
       m_iasComponentId=iasComponentId;
       m_processTypeId=processTypeId;
       m_portId=portId;
    }

    /**
     * 
     * @param  attributeName the name of the attribute of the OC4J port, such as "protocol" etc
     * @return attributeValue
     * @throws OC4JPortException
     */
    public String getAttributeValuebyName(String attributeName) throws OC4JPortException
    {
	Element element = null;
	String attributeValue = null;
	String exceptionString = null;
	String portXPath = null;
	
	portXPath = buildPortXPath();

	String sep = System.getProperty("file.separator");
        // The schema path is stored on the inherited field but this method does not read it.
        m_schemaFile = m_oh+sep+"opmn"+sep+"conf"+sep+"opmn" +".xsd"; 
	m_opmnFile = m_oh+sep+"opmn"+sep+"conf"+sep+"opmn" +".xml";
 	
	try
	{
	    // The document is reloaded on every call, so each lookup sees the file's current contents.
	    m_xdoc = Util.getDoc(m_opmnFile);
	    if (m_xdoc != null)
	    {
		element=traverseToNode(portXPath);
	    }
	    else
	    {
		exceptionString="Fatal Error, failed to get the Dom";
		// This is thrown inside the try, so the catch below rewraps it with the generic message
		// and it reaches the caller as the cause.
		throw new OC4JPortException(exceptionString);
	    }   	
	}
	catch (Exception e)
        {
	    exceptionString="Failed to get the attribute value";
	    throw new OC4JPortException(exceptionString,e);
        }
	
	if (element != null)
        {
	    attributeValue = null;
	    // DOM getAttribute returns an empty string for an absent attribute, so the length check
	    // below covers both missing and blank values.
	    attributeValue = element.getAttribute(attributeName);
	    
	    if (attributeValue == null || attributeValue.length() == 0)
	    {
		exceptionString="Warning, null or empty value for this attribute: "+attributeName;
		throw new OC4JPortException(exceptionString);
	    }
	}           
	else
        {
	    exceptionString="Fatal Error, failed to get the Node by the xpath: "+portXPath;
	    throw new OC4JPortException(exceptionString);
	}    
	 
	return attributeValue;
    }  //end of getAttributeValuebyName()


    /**
     * 
     * @return portXPath
     */
    private String buildPortXPath()
    {
 	String portXPath = null;
	
	
	// With the default ids the result is
	// //p:opmn/p:process-manager/p:ias-instance/p:ias-component[@id='OC4J']/p:process-type[@id='home']/p:port[@id='default-web-site'].
	portXPath = "//p:opmn/p:process-manager/p:ias-instance/p:ias-component[@id='"
	           +m_iasComponentId+"']"                                               
	           +"/p:process-type[@id='"
	           +m_processTypeId+"']"
	           +"/p:port[@id='"
	           +m_portId+"']";
	
	return portXPath;
    }
	

    
	/**
	 * Get the element of the port
	 * 
	 * @param  portXPath
	 * @return element
	 * @throws OC4JPortException
	 */
    private Element traverseToNode(String portXPath) 
      throws OC4JPortException
    {
	
	Element element = null;
	String exceptionString = null;
	
	//Declare a namespace context 
	OpmnNSResolver nsc = new OpmnNSResolver();

	try  
	{ 
	    // The resolver is passed so the p: prefixes in the path can be bound to a namespace when
	    // the expression is evaluated.
	    NodeList nodes = m_xdoc.selectNodes(portXPath,nsc);
	    int cnt = nodes.getLength();
	    if (cnt == 0)
	    {
		//Throw the exception and come out of here
		exceptionString="Fatal error: got zero node by this xPath: "+portXPath;
		// Like the null-DOM case, this is caught below and rewrapped, so the caller sees "Failed
		// to traverse to the OC4J port" with this message as its cause.
		throw new OC4JPortException(exceptionString);
	    }

	    // Each match overwrites element, so when several ports match, the last one in the node
	    // list is returned.
	    for (int i=0; i<cnt; ++i)
	    {
		element = (Element)nodes.item(i);
	    }

	}
        catch (Exception e)
	{
	    exceptionString="Failed to traverse to the OC4J port";
	    throw new OC4JPortException(exceptionString,e);
	}
	return element;
    } 

   
    /**
     * The only constructor assigns all three fields after these initializers run, so these values
     * are always replaced.
     */
    private String m_iasComponentId="OC4J";
    private String m_processTypeId="home";
    private String m_portId="default-web-site";

} //end of class
