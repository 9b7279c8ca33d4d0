/*
 * Command-line tool and helper class that edits the discover entry in the topology section of the
 * opmn.xml file under a given home directory. main checks the arguments, builds the file path,
 * then calls load, setDiscover and save in that order. load parses the file and caches the
 * topology element, its nodes, discover and gateway children, and their list attributes. save uses
 * those cached elements to add, update or remove the discover element, then rewrites the whole
 * file. save refuses to run until load has produced a document.
 */
package oracle.ias.opmn.config;

import java.io.File;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TopologyConfig {

    public static final String ONS_SERVER = "notification-server";
    public static final String TOPOLOGY = "topology";
    public static final String LIST = "list";
    public static final String NODES = "nodes";
    public static final String DISCOVER = "discover";
    public static final String GATEWAY = "gateway";

    /**
     * Prefix looked for in each update argument; the value is everything after it, so
     * "discover=abc" yields "abc".
     */
    public static final String DISCOVER_EQUAL = "discover=";
    
    /**
     * Operation codes: DELETE is 0, UPDATE is 1 and INSERT is 2.
     */
    public static final int DELETE = 0;
    public static final int UPDATE = DELETE + 1;
    public static final int INSERT = UPDATE + 1;


    /**
     * Values of the list attribute read by load; a null discover makes save remove the discover
     * element.
     */
    private String nodes = null;
    private String discover = null;
    private String gateway = null;

    /**
     * Elements cached by load so save can edit them in place; each is null when the file lacks it.
     */
    private Element nodesElement = null;
    private Element discoverElement = null;
    private Element gatewayElement = null;

    private XMLDocument xdoc = null;
    private Element topoElement = null;
    private String filename = null;
  
    /**
     * Expects the home directory, the operation and at least one more argument; every validation
     * failure prints to stderr and exits with status 1.
     */
    public static void main(String[] args) {
        TopologyConfig  topoConfig = null;
        String discoverStr = null;
        String oracleHome = null;
        int operationInt = -1;
        
        int discPos = -1;
        
        if(args.length < 3) {
            System.err.println("Both [delete|update] and discover must be " +
                               "specified for topology operation!");
            System.exit(1);
        }

        if(args[1].equals("delete")) {
            operationInt = DELETE;
        }
        else if(args[1].equals("update")) {
            operationInt = UPDATE;
        }
        else {
            System.err.println("Invalid operation: " +
                                args[1] + ", only [delete|update] is allowed.");
            System.exit(1);
        }

        oracleHome = args[0];
        File homeDir = new File(oracleHome);
        
        if(!homeDir.isDirectory()) {
            System.err.println("Oracle Home: " + oracleHome + " is not valid!");
            System.exit(1);
        }


        if(operationInt != DELETE) {
            // Scans from the third argument and stops at the first one that contains the prefix
            // anywhere, so any later discover arguments are ignored.
            for(int i = 2; i < args.length; i++) {
                discPos = args[i].indexOf(DISCOVER_EQUAL, 0);
            
                if(discPos != -1) {
                    discPos += DISCOVER_EQUAL.length();
                    discoverStr = args[i].substring(discPos);

                    break;
                }
            }
            
            // An argument of just "discover=" gives an empty string, which is rejected the same
            // way as a missing one.
            if((discoverStr == null) || (discoverStr.length() == 0)) {
                System.err.println("Value for discover must be specified" +
                                   " for operation update!");
                System.exit(1);
            }
        }
        else { // operation delete
            // Delete takes the bare word discover, with no value, as its third argument;
            // discoverStr stays null.
            if(!args[2].equals("discover")) {
                System.err.println(args[2] + " is an invalid argument for delete " +
                                   "operation, only discover can be specified.");
                System.exit(1);
            }
        }       

        // Builds home/opmn/conf/opmn.xml using the platform's own file separator.
        String sep = System.getProperty("file.separator");

        StringBuffer sbuf = new StringBuffer();
        sbuf.append(oracleHome);
        sbuf.append(sep);
        sbuf.append("opmn");
        sbuf.append(sep);
        sbuf.append("conf");
        sbuf.append(sep);
        sbuf.append("opmn.xml");

        String opmnFile = sbuf.toString();                        
        topoConfig = new TopologyConfig(opmnFile);       

        try {
            topoConfig.load();

            if((operationInt == INSERT) && topoConfig.getDiscover() != null) {
                System.err.println("Invalid insert operation, discover already exists in the opmn.xml");
                System.exit(1);
            }

            // For delete this passes null, which makes save remove the discover element instead of
            // writing one.
            topoConfig.setDiscover(discoverStr);  
            topoConfig.save();
        }
        catch(Exception e) {
            System.err.println("Exception: " + e.getMessage());                    
            System.exit(1);
        }

    }          
    
    public TopologyConfig(String filename) {
        this.filename = filename;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public void setDiscover(String discover) {
        this.discover = discover;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNodes() {
       return nodes;
    }

    public String getDiscover() {
        return discover;
    }

    public String getGateway() {
       return gateway;
    }

    /**
     * Clears the cached elements first so a second call does not keep elements from an earlier
     * document.
     */
    public void load() throws Exception {
        NodeList list = null;
        
        xdoc = null;
        topoElement = null;
        nodesElement = null;
        discoverElement = null;
        gatewayElement = null;
        
        xdoc = Util.getDoc(filename);
        
        if(xdoc == null) {
            return;           
        }
        
        // Takes the first topology element anywhere below the root, then the first nodes, discover
        // and gateway elements below that, each read through its list attribute.
        list = xdoc.getDocumentElement().getElementsByTagName(TOPOLOGY);
        topoElement = (Element)list.item(0);
        
        if(topoElement != null) {
            list = topoElement.getElementsByTagName(NODES);
            nodesElement = (Element)list.item(0);
            
            if(nodesElement != null) {
                nodes = nodesElement.getAttribute(LIST);
            }

            list = topoElement.getElementsByTagName(DISCOVER);
            discoverElement = (Element)list.item(0);
            
            if(discoverElement != null) {
                discover = discoverElement.getAttribute(LIST);
            }

            list = topoElement.getElementsByTagName(GATEWAY);
            gatewayElement = (Element)list.item(0);
            
            if(gatewayElement != null) {
                gateway = gatewayElement.getAttribute(LIST);
            }
            
        }

    }

    /**
     * Must follow load; writes the whole document back over the file it was read from.
     */
    public void save() throws Exception {                
        if(xdoc == null) {
            throw new Exception("The load method should be called before save!");
        }

        if(discover != null) {
            // With no topology element yet, one is created and appended to the first
            // notification-server element found under the root.
            if(topoElement == null) {
                NodeList list = 
                xdoc.getDocumentElement().getElementsByTagName(ONS_SERVER);
                Element onsElement = (Element)list.item(0);
                topoElement = createElement(onsElement, TOPOLOGY);

                try {
                    onsElement.appendChild(topoElement);
                }
                catch(Exception e) {
                    throw new Exception("Failed to add element: topology");                    
                }

            
            }            

            // The new element goes before the cached gateway element; when that is null,
            // insertBefore appends at the end, as the DOM standard defines.
            if(discoverElement == null) {

                discoverElement = createElement(topoElement, DISCOVER);
                
                try {
                    // keep discover ahead of an existing gateway element
                    topoElement.insertBefore(discoverElement, gatewayElement);
                }
                catch(Exception e) {
                   throw new Exception("Failed to add element: discover");
                }
            
            }

            // Overwrites any earlier list value with the new discover string.
            discoverElement.setAttribute(LIST, discover);

        }
        else {
            if(discoverElement != null) {
                topoElement.removeChild(discoverElement);
            }
            
            // Once removing discover leaves the topology element with no child nodes, that element
            // is removed too, so no empty section is written.
            if((topoElement != null) && !topoElement.hasChildNodes()) {
                NodeList list = 
                xdoc.getDocumentElement().getElementsByTagName(ONS_SERVER);
                Element onsElement = (Element)list.item(0);
                onsElement.removeChild(topoElement);
                
            }   
        }
        
        Util.writeDoc(xdoc, filename);            
    }
    
    /**
     * Creates a detached element in the parent's namespace so it matches its siblings; the caller
     * must attach it.
     */
    private Element createElement(Element parent, String tagName) 
    throws Exception {
        Element elm = null;
        String nsURI = parent.getNamespaceURI();
                        
        try {
            elm = xdoc.createElementNS(nsURI, tagName);
        }
        catch(Exception e) {
            throw new Exception("Failed to create element: " + tagName);
        }

        return elm;
    }
}
