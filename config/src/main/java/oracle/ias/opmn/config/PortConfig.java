package oracle.ias.opmn.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Command-line tool and API that edits port elements under process-types in
 * <oracleHome>/opmn/conf/opmn.xml. The parsed document and both file paths are static, so every
 * instance shares whatever the last load() read. Only the module ID and the operation status
 * belong to an instance.
 */
public class PortConfig {


  /** Command that can be used for PortConfig tool update operation
   */
  private static String updateCmd = "update";

  /** Command that can be used for PortConfig tool delete operation
   */
  private static String deleteCmd = "delete";

  /** flag used in command line arg
   */
  private static final String instanceStr = "ias-instance=";

  private static final String componentStr = "ias-component=";

  private static final String procTypeStr = "process-type=";

  private static final String portIDStr = "portid=";

  private static final String portRangeStr = "range=";

  private static final String portProtocolStr = "protocol=";

  private static final String moduleIDStr = "module-id=";

  /**
   * Any value other than "false", in any case, turns insertion on. For example
   * "insertifnotfound=FALSE" turns it off and "insertifnotfound=no" turns it on.
   */
  private static final String isUpdateEqualsInsertFlag =
                                                  "insertifnotfound=";

  /**
   * Set by load(). save() builds its parser from this schema path, so save() only works after a
   * load().
   */
  private static String schemaDocFile = null;


  /** Path of the opmn.xml file
   */
  private static String opmnFile = null;

  /** The DOM structure of the opmn.xml file that this tool is
   * configuring
   */
  private static XMLDocument xdoc = null;


  /** opmn.xml and opmn.xsd file related options
   */
  private static final String PROTOCOL_ATTRIBUTE = "protocol";
  private static final String RANGE_ATTRIBUTE = "range";
  private static final String ID_ATTRIBUTE = "id";
  private static final String MODULE_ID_ATTRIBUTE = "module-id";

  private static final String IAS_COMPONENT = "ias-component";
  private static final String PROCESS_TYPE = "process-type";
  private static final String PROCESS_SET = "process-set";
  private static final String PORT = "port";

  /**
   * When "*" is given as the ias-component or process-type, it matches every element of that kind
   * under the chosen ias-instance.
   */
  private static final String STAR = "*";

  private static String trueString = "true";
  private static String falseString = "false";

  // failure
  public static int PORT_CONFIG_FAIL = 0;

  // partial success
  public static int PORT_CONFIG_PARTIAL = 1;

  // total success
  public static int PORT_CONFIG_SUC = 2;


  /** Flag that, if set, denotes that an "update" should be treated
   * like an "insert" if the target locator is not found in opmn.xml.
   * This flag is set to true by default and can be modified with an
   * appropriate command line argument.
   */
  private static boolean updateCmd_isInsertTrue = true;

  /** Stores the moduleID specified in the command line.
   */
  private String moduleID = null;

  /** Status of the port config operation being carried out by the
   * port config tool.
   */
  private int opStatus = PORT_CONFIG_FAIL;



  /** Usage:
   * java oracle.ias.opmn.config.PortConfig <ORACLE_HOME> <command> [insertifnotfound=true|false] [ias-instance=ias-instance id] ias-component=<id> process-type=<id> [module-id=<id>] portid=<id> range=<range> | protocol=<prot>
   *
   */
  public static void main(String args[]) {

    // Five is the least a delete needs: home, command, ias-component, process-type and portid. An
    // update needs a sixth for range or protocol, checked below. Only the count is tested here;
    // which locators are present is checked by updatePortElement.
    if ((args == null) || (args.length < 5)) {
        usage();
        System.exit(1);
    }

    String instanceID = null;
    String componentID = null;
    String procTypeID = null;
    String moduleID = null;
    String portID = null;
    String range = null;
    String protocol = null;


    String strOracleHome = args[0];
    String command = args[1];

    if (command.equals(updateCmd)) {
      if (args.length < 6) {
        usage();
        System.exit(1);
      }
    }
    else if (!command.equals(deleteCmd)) {
      System.out.println("Valid operations for port configuration are: ");
      System.out.println(updateCmd + ", " + deleteCmd);
      System.exit(1);
    }

    int totalArgs = args.length;
    // Arguments from index 2 on are matched by prefix, in any order. A repeated argument
    // overwrites the earlier one, and any argument that matches no prefix ends the tool.
    for (int i = 2; i < totalArgs; i++) {
      if (args[i].startsWith(isUpdateEqualsInsertFlag)) {
        String insertable = args[i].substring((isUpdateEqualsInsertFlag.
                                             length()));
        if (falseString.equals(insertable.toLowerCase()))
          updateCmd_isInsertTrue = false;
        else
          updateCmd_isInsertTrue = true;
      }
      else if (args[i].startsWith(instanceStr)) {
        instanceID = args[i].substring((instanceStr.length()));
      }
      else if (args[i].startsWith(componentStr)) {
        componentID = args[i].substring((componentStr.length()));
      }
      else if (args[i].startsWith(procTypeStr)) {
        procTypeID = args[i].substring((procTypeStr.length()));
      }
      else if (args[i].startsWith(moduleIDStr)) {
        moduleID = args[i].substring((moduleIDStr.length()));
      }
      else if (args[i].startsWith(portIDStr)) {
        portID = args[i].substring((portIDStr.length()));
      }
      else if (args[i].startsWith(portRangeStr)) {
        range = args[i].substring((portRangeStr.length()));
      }
      else if (args[i].startsWith(portProtocolStr)) {
        protocol = args[i].substring((portProtocolStr.length()));
      }
      else {
        System.out.println("Port config: The following argument could not be understood: " +
                           args[i]);
        System.exit(1);
      }
    }

    // The field is assigned directly, so the literal "null" handling in setModuleID does not apply
    // to command-line input.
    PortConfig portCfgObj = new PortConfig();
    portCfgObj.moduleID = moduleID;
    int opStatus = PORT_CONFIG_FAIL;

    if (!portCfgObj.load(strOracleHome)) {
      System.out.println("Port config: opmn.xml file could not be loaded " +
                         " successfully");
      System.exit(1);
    }

    portCfgObj.updatePortElement(command, instanceID, componentID, procTypeID,
                                 portID, range, protocol);

    opStatus = portCfgObj.getOpStatus();
    if (opStatus == PORT_CONFIG_FAIL) {
      System.out.println("Port Config: port element " + command +
                         " could not be completed successfully.");
      System.exit(1);
    }


    if (opStatus == PORT_CONFIG_PARTIAL) {
      System.out.println("Port Config: port element " + command +
                         " only had partial success.");
    }

    // save() is evaluated before the status test, so after a partial result opmn.xml is still
    // written and the tool then exits with 1.
    if (!portCfgObj.save() ||
         (opStatus == PORT_CONFIG_PARTIAL)) {
      System.out.println("Port config: port element " + command +
                         "could not be completed successfully.");
      System.exit(1);
    }
  }

  /* Displays the syntax to be used for the command line.
   */
   public static void usage() {
     System.out.println("Port config command requires the following " +
                        "arguments:");
     System.out.println
     ("<oracle_home> <delete|update> [insertifnotfound=<true|false>] "
      + "[ias-instance=<ias-instance ID>] ias-component=<ias-component id> process-type=<process-type id> [module-id=<module id>] portid=<port id> range=<range>|protocol=<protocol>");

     System.out.println("\nThe delete command deletes a port if present.");
     System.out.println("The update command, by default, updates a port element");
     System.out.println("if present and inserts a new port if not present.");
     System.out.println("The \"insertifnotfound\" flag can be used to change ");
     System.out.println("the default behaviour of update.");
     System.out.println("\nThe \"ias-instance\" argument can be used to change ");
     System.out.println("the port configuration of an ias-instance in the local");
     System.out.println(" opmn.xml file.");
     System.out.println("\n");
     System.out.println("The ias-component and process-type arguments can "
       + "have the following values:");
     System.out.println("1. A valid ID in opmn.xml\n" +
      	 "2. * (to indicate all IDs under the specified ias-instance " +
      	 "in opmn.xml");
      System.out.println("\nBoth \"range\" and \"protocol\" attributes of a "
                         + "port can be specified at the same time.");
   }


  /** Loads opmn.xml file so it can be parsed and modified
   */
  public boolean load(String oracleHome) {

    if (oracleHome == null) {
      System.out.println("PortConfig: ERROR- Oracle home value is needed " +
                         "to load opmn.xml file");
      return false;
    }

    // figure the location of opmnFile and schemaDocFile from the
    // oracleHome argument

    String strFSlash = System.getProperty("file.separator");
    // Both files are taken from <oracleHome>/opmn/conf. For example, home "H" on a '/' system
    // gives "H/opmn/conf/opmn.xsd" and "H/opmn/conf/opmn.xml".
    schemaDocFile = oracleHome + strFSlash + "opmn" +
                      strFSlash + "conf" + strFSlash + "opmn.xsd";
    opmnFile = oracleHome + strFSlash + "opmn" + strFSlash + 
               "conf" + strFSlash + "opmn.xml";

    /* load the opmn.xml file and get the DOM represented for that
     * to be used for subsequent editing
     */
    try {
      xdoc = Util.getDoc(opmnFile);

      if (xdoc != null)
        return true;
      else {
        System.out.println("PortConfig: Fatal Error, failed to get the DOM");
        // The paths are cleared only here. When getDoc throws, they keep the values just set.
        schemaDocFile = null;
        opmnFile = null;
        return false;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /** Returns the value of port-protocol attribute of the port element.
   * Uses standard values to locate the particular port element.
   *
   */
  public String getPortProtocol(String instanceID, String componentID,
                                String procTypeID, String portID) {

    return getPortAttribute(instanceID, componentID, procTypeID, portID,
                            PROTOCOL_ATTRIBUTE);
  }

  /** Returns the value of port-range attribute of the port element.
   * Uses standard values to locate the particular port element.
   */
  public String getPortRange(String instanceID, String componentID,
                                String procTypeID, String portID) {

    return getPortAttribute
            (instanceID, componentID, procTypeID, portID, RANGE_ATTRIBUTE);
  }

  /** Checks to see if a particular port ID is present under a
   * process-type in opmn.xml
   */
  public boolean doesPortIDExist
                (String instanceID, String componentID,
                 String procTypeID, String portID) {

    // The id attribute is used as the probe, so a port whose id is empty counts as absent.
    String retID = getPortAttribute
               (instanceID, componentID, procTypeID, portID, ID_ATTRIBUTE);

    if ( retID == null ) {
      return false;
    }

    return true;
  }

  /** Specifies whether in case an update operation requested on a
   * nonexistent element, that element should be inserted.
   */
  public void setInsertFlagOfUpdate(boolean isTrue) {
    // The flag is static, so setting it changes update behaviour for every PortConfig in the JVM.
    updateCmd_isInsertTrue = isTrue;
  }

  /** Gets whether in case an update operation requested on a
   * nonexistent element, that element should be inserted.
   */
  public boolean getInsertFlagOfUpdate() {
    return updateCmd_isInsertTrue;
  }

  /** Sets the module ID of the component whose port attribute has to
   * be modified in the opmn.xml file through updatePortElement(..)
   * method.
   */
   public void setModuleID(String moduleID) {
     // The text "null" clears the module ID, which turns off module filtering for callers that
     // pass strings. A null argument throws NullPointerException.
     if (moduleID.equals("null"))
       this.moduleID = null;
     else
       this.moduleID = moduleID;
   }


   /**
    * Gets the module ID value in this PortConfig object.
    */
   public String getModuleID() {
     return this.moduleID;
   }

  /** Gets the operation status of the update operation performed last
   * on this object.
   */
   public int getOpStatus() {
     return opStatus;
   }


  /** Private setter method for the operation status variable.
   */
   private void setOpStatus(int status) {
     opStatus = status;
   }

  /** Updates (or inserts or deletes) a port element in a particular
   * ias component, in the opmn.xml file for particular port id.
   */
  public boolean updatePortElement
      (String command, String instanceID, String componentID,
       String procTypeID, String portID, String range, String protocol) {

    // The checks run in this order: required locators, then a range or protocol for anything but
    // delete, then a loaded document. Each failure leaves the status at FAIL.
    if ((command == null) || (componentID == null) ||
        (procTypeID == null) || (portID == null)) {
      System.out.println("PortConfig: Error- One of the following required " +
                         " arguments has not been specified: <command>, " +
                         "ias-component, " +
                         " process-type, portid, <port attribute>");
      setOpStatus(PORT_CONFIG_FAIL);
      return false;
    }


    // Any command other than delete is treated as an update from here on.
    if (!command.equals(deleteCmd) && ((range == null) && (protocol == null))) {
      System.out.println("PortConfig: Error- For an update command, port " +
                         "range or port protocol or both need to be " +
                         "specified.");
      setOpStatus(PORT_CONFIG_FAIL);
      return false;
    }

    if (xdoc == null) {
      System.out.println("PortConfig: ERROR- The load() method of this " +
         "object needs to be called before the port element can be modified.");
      setOpStatus(PORT_CONFIG_FAIL);
      return false;
    }

    // Isolate all the Port element(s) in xdoc that match with the
    // criteria specified
    // in the params and process data appropriately. There could be
    // one (most probably) or more elements in the list.

    Element portElement = null;
    List portElementList =
             getPortElements(instanceID, componentID, procTypeID, moduleID,
                             portID);

    if ((portElementList == null) || portElementList.isEmpty()) {
      System.out.println("PortConfig: Error- Did not find any port " +
                          "elements with the specified search criteria.");
      setOpStatus(PORT_CONFIG_FAIL);
      return false;
    }

    // These are flags, not counters. One success and one failure across the matched process-types
    // are enough for a partial result.
    int lastOpSuc = 0;
    int lastOpFail = 0;
    Iterator itr = portElementList.iterator();
    while (itr.hasNext()) {
      // Each entry is {process-type, port or null}, as built by getPortElements.
      Element[] elemArray = (Element[])itr.next();
      Element procTypeEle = elemArray[0];
      portElement = elemArray[1];

      boolean doesPortElementExist = true;
      if (portElement == null) {
        doesPortElementExist = false;
        if (command.equals(deleteCmd)) {
          // A missing port is only reported as an error when both the
          // ias-component and the process-type were given explicitly;
          // with * it may simply not exist under some of them.
          if (!componentID.equals(STAR) && !procTypeID.equals(STAR)) {
            System.out.println("PortConfig: A delete command cannot "+ 
                                " be executed because port element with " +
                               "ID: " + portID + " could not be found in " +
                               "opmn.xml (under ias-component: " + 
                               componentID +" process-type: " + procTypeID + 
                               ")");
            lastOpFail = 1;
            continue;
          }
          else { // we don't know if the non-existence of the portID
                 // is an error or expected
            continue;
          }

        }
      }

      if (!command.equals(deleteCmd)){
        if (!doesPortElementExist &&
            !updateCmd_isInsertTrue) { // an update of a missing port is
                                       // only turned into an insert if
                                       // the insert flag is set
          continue;
        }
      }

      if (doesPortElementExist && command.equals(deleteCmd)) {
        procTypeEle.removeChild(portElement);
        System.out.println("PortConfig: The port element has been deleted " +
                           "successfully.");
        lastOpSuc = 1;
        continue;
      }
      else {
        // Create a new Port element with the specified attributes
        Element newPortElement = createElement(procTypeEle, PORT);
        if (newPortElement == null) {
          System.out.println("PortConfig: Could not create a new port " +
                            "element.");
          lastOpFail = 1;
          continue;
        }

        newPortElement.setAttribute(ID_ATTRIBUTE, portID);

        // set range attribute
        String strRange = null;
        if (range != null) {
          newPortElement.setAttribute(RANGE_ATTRIBUTE, range);
        }
        else if (doesPortElementExist){
          strRange = portElement.getAttribute(RANGE_ATTRIBUTE);
          if (strRange != null) {
            newPortElement.setAttribute(RANGE_ATTRIBUTE, strRange);
          }
        }

        // set protocol  attribute
        String strProtocol = null;
        if (protocol != null ) {
          newPortElement.setAttribute(PROTOCOL_ATTRIBUTE, protocol);
        }
        else if (doesPortElementExist) {
          strProtocol = portElement.getAttribute(PROTOCOL_ATTRIBUTE);
          if (strProtocol != null) {
            newPortElement.setAttribute(PROTOCOL_ATTRIBUTE, strProtocol);
          }
        }

        // replace the existing port, or insert the new one before the
        // first process-set

        if (doesPortElementExist) {
          procTypeEle.replaceChild(newPortElement, portElement);
        }
        else {
          // With a null id this returns the first process-set in document order, at any depth.
          // insertBefore needs it to be a direct child of the process-type, or DOM raises
          // NOT_FOUND_ERR, which is not caught here.
          Element processSetNode = traverseToElement(procTypeEle, null,
                                                     PROCESS_SET);

          if (processSetNode == null) {
            System.out.println("PortConfig: ERROR - Process type: " +
                               procTypeID + " does not " +
                               "have even one process-set. That does " +
                               "not seem right!");
            lastOpFail = 1;
            continue;
          }
          procTypeEle.insertBefore(newPortElement, processSetNode);
        }
        lastOpSuc = 1;
        String printMsg = "PortConfig: The port element under: ";
        if (instanceID != null)
          printMsg += "ias-instance: " + instanceID + ", ";
        printMsg += "ias-component: " + componentID + ", ";
        printMsg += "process-type: " + procTypeEle.getAttribute(ID_ATTRIBUTE) + ", ";
        printMsg += newPortElement.getAttribute(ID_ATTRIBUTE) +
                          " has been updated "+ "successfully";
        System.out.println(printMsg);
      }
    }

    // Outcomes: success and failure give PARTIAL and return false; success alone gives SUC; no
    // success gives FAIL. FAIL also covers the case where every match was skipped, such as a "*"
    // delete that found no port, or an update with insertion turned off.
    if ((lastOpSuc == 1) && (lastOpFail == 1)) {
      System.out.println("PortConfig: Achieved partial success during " +
                         "the update operation.");
      setOpStatus(PORT_CONFIG_PARTIAL);
      return false;
    }
    else if ((lastOpSuc == 1) && (lastOpFail == 0)) {
      System.out.println("PortConfig: Achieved complete success during " +
                         "the update operation.");
      setOpStatus(PORT_CONFIG_SUC);
      return true;
    }

    // if here then lastOpSuc == 0 ...

    System.out.println("PortConfig: update operation failed.");

    setOpStatus(PORT_CONFIG_FAIL);
    return false;
  }

  /** Saves the xdoc back to the disk replacing the previous opmn.xml
   * file
   */
  public boolean save() {
    try {
      // xdoc is serialized and re-parsed with the schema-configured parser before writing. If the
      // parse throws, writeDoc is never reached and opmn.xml on disk stays as it was. The parse
      // result is not kept; xdoc itself is what gets written.
      InputStream inStr = Util.getInputStream(xdoc);
      DOMParser parser = null;

      // Returns null when the schema at schemaDocFile cannot be built, for example when opmn.xsd
      // is missing, and then nothing is written.
      parser = getParserWithoutFlag(schemaDocFile);
      if (parser == null) {
        System.out.println("PortConfig: Error- Not able to save opmn.xml " +
                           "because cannot get a parser");
        return false;
      }

      parser.parse(inStr);
      Util.writeDoc(xdoc, opmnFile);

      return true;
    }
    catch (java.io.IOException ioe) {
      ioe.printStackTrace();
      return false;
    }
    catch (XMLParseException xmlpe) {
      xmlpe.printStackTrace();
      return false;
    }
    catch (SAXException saxpe) {
      saxpe.printStackTrace();
      return false;
    }
  }


  /** Returns null if the specific port could not be found in opmn.xml
   */
  private String getPortAttribute(String instanceID,
                                  String componentID,
                                  String procTypeID, String portID,
                                  String attribName) {

    if ((componentID == null) ||
        (procTypeID == null) || (portID == null)) {
      System.out.println("PortConfig: Error- The port locators have not " +
                         "been properly specified. Cannot get the port "+
                          "attribute: "+ attribName);
      return null;
    }

    if (xdoc == null) {
      System.out.println("PortConfig: please load the opmn.xml file before " +
                         "attempting to get data from it.");
      return null;
    }

    String attribValue = null;

    // No module ID is passed, so reads match process-types of any module.
    List portElementList = getPortElements(instanceID, componentID,
                                           procTypeID, null, portID);

    if ((portElementList == null) || portElementList.isEmpty()) {
      System.out.println("PortConfig: Could not find the port element " +
                         "specified by: " +
                         "componentID = " + componentID + " " +
                         "processTypeID = " + procTypeID + " " +
                         "portID = " + portID);
      return null;
    }

    // Only the first matching process-type is read. With "*" locators, later matches are ignored.
    Element[] elemArray = (Element[])portElementList.get(0);
    Element portElement = elemArray[1];

    if (portElement == null) {
      System.out.println("PortConfig: Could not find the port element " +
                         "specified by: " +
                         "component ID = " + componentID + " " +
                         "processType ID = " + procTypeID + " " +
                         "port ID = " + portID);
      return null;
    }

    attribValue = portElement.getAttribute(attribName);
    // An attribute that is present with an empty value is reported the same way as a missing one.
    if ((attribValue == null)||(attribValue.equals(""))) {
      System.out.println("PortConfig: port attribute: " + attribName +
                         " has not been configured for port " +
                         "element specified by: " +
                         "component ID = " + componentID + " " +
                         "process type ID = " + procTypeID + " " +
                         "port ID = " + portID);
      return null;
    }

    System.out.println("PortConfig: Value for: " + attribName +
                       " for port element specified by: " +
                       "component ID = " + componentID + ", " +
                       "process type ID = " + procTypeID + ", " +
                       "port ID = " + portID +
                       " is: " + attribValue);

    return attribValue;
  }


  /** Returns a list of {process-type element, port element} pairs for
   * every matching process-type; the port element is null if the port
   * is not present under that process-type.
   */
  private List getPortElements(String instanceID, String componentID,
                               String procTypeID, String moduleID, String portID) {

    Element ias_instNode = null;
    Element ias_componentNode = null;
    Element procTypeNode = null;
    Element portNode = null;
    List portElementList = new ArrayList();
    NodeList tempList = null;

    // A null instanceID selects the first ias-instance. An unknown ID yields null and so a null
    // list.
    ias_instNode = traverseToInstance(instanceID);

    if (ias_instNode == null) {
      System.out.println("portConfig: Error - cannot proceed further " +
                         "because the opmn.xml file does not have an " +
                         "ias-instance.");
      return null;
    }

    int i  = 0;
    int j = 0;

    // search for the specific IAS component and process type in the
    // opmn.xml file
    tempList = ias_instNode.getElementsByTagName(IAS_COMPONENT);
    int tempListLen = tempList.getLength();
    if (tempListLen == 0) {
      System.out.println("PortConfig: Did not find any ias-components " +
                         "in opmn.xml file");
      return null;
    }

    for (i = 0; i < tempListLen; i++) {
      ias_componentNode = (Element)tempList.item(i);
      if ((!componentID.equals(STAR)) &&
          (!componentID.equals
           ((ias_componentNode.getAttribute(ID_ATTRIBUTE))))){
        continue;
      }

      NodeList procTypeElems =
                 ias_componentNode.getElementsByTagName(PROCESS_TYPE);
      int procTypeElemsLen = procTypeElems.getLength();

      if (procTypeElemsLen == 0)
        continue;

      for (j = 0; j < procTypeElemsLen; j++) {

        // once we are inside inside the user-specified IAS
        // component, we now need to find the user specified process
        // type

        procTypeNode = (Element)procTypeElems.item(j);
        if ((!procTypeID.equals(STAR)) &&
            (!procTypeID.equals(procTypeNode.getAttribute(ID_ATTRIBUTE)))) {
          continue;
        }

        // check whether the process type is for the correct module
        // id
        if (moduleID != null) {
          String procTypeModuleID =
                    procTypeNode.getAttribute(MODULE_ID_ATTRIBUTE);
          // When a module ID is requested, process-types without a matching module-id attribute
          // are skipped entirely and produce no pair.
          if ((procTypeModuleID == null) ||
              !(procTypeModuleID.equals(moduleID))) {
            continue;
          }
        }

        // locate the port element for the particular process-type
        portNode = traverseToElement(procTypeNode, portID, PORT);

        // A pair is added even when portNode is null, so callers can tell an absent port from a
        // process-type that did not match.
        Element[] elemArray = new Element[2];
        elemArray[0] = procTypeNode;
        elemArray[1] = portNode;
        portElementList.add(elemArray);
      }
    }

    return portElementList;
  }


  private Element createElement(Element parentNode, String tagName) {
    Element retElem = null;

    // The new element takes its parent's namespace, so it sits in the same namespace as the
    // elements around it. A creation error yields null.
    String namespace = parentNode.getNamespaceURI();
    try {
      retElem = xdoc.createElementNS(namespace, tagName);
      return retElem;
    }
    catch (Exception e) {
      e.printStackTrace();
      return retElem;
    }
  }

  /**
   * Returns the first descendant named elmName whose id attribute equals id, or the first such
   * descendant at all when id is null. Returns null when nothing matches or on any exception.
   */
  private static Element traverseToElement(Element parent, String id,
                                           String elmName) {

    Element retNode = null;
    NodeList childNodeList = null;
    Element childNode = null;
    int i = 0;

    try {
      childNodeList = parent.getElementsByTagName(elmName);
      int listLen = childNodeList.getLength();

      if (listLen == 0) {
        return retNode;
      }

      else {
        if (id == null) {
          retNode = (Element)childNodeList.item(0);
          return retNode;
        }

        // if id != null

        for (i = 0; i < listLen; i++) {
          childNode = (Element)childNodeList.item(i);
          String mID = childNode.getAttribute(ID_ATTRIBUTE);
          if (mID.equals(id)) {
            retNode = childNode;
            break;
          }
        }
        return retNode;
      }
    }
    catch (org.w3c.dom.DOMException dex) {
      System.out.println("PortConfig: Failed to find node of type: " + elmName);
      dex.printStackTrace();
      return null;
    }
    catch (Exception e) {
      System.out.println("PortConfig: Failed to find node of type: " + elmName);
      e.printStackTrace();
      return null;
    }
  }


  /**
   * Finds the ias-instance under the first process-manager element: the first one when id is null,
   * otherwise the one whose id attribute equals id. Without a process-manager, item(0) is null;
   * the resulting exception is caught and null is returned.
   */
  private static Element traverseToInstance(String id) {

    String IAS_INSTANCE = "ias-instance";
    String PROCESS_MANAGER = "process-manager";
    int i = 0;

    Element processMngr = null;
    Element retNode = null;
    String gotID = null;

    try {
      Element docRootElem = xdoc.getDocumentElement();
      NodeList procList = docRootElem.getElementsByTagName(PROCESS_MANAGER);
      processMngr = (Element)procList.item(0);

      NodeList childNodeList =
                          processMngr.getElementsByTagName(IAS_INSTANCE);
      int listLen = childNodeList.getLength();

      if (listLen == 0) {
        System.out.println("PortConfig: Error- No ias instance to append to");
        return null;
      }

      else {
        if (id == null) {
          retNode = (Element)childNodeList.item(0);
          if (retNode == null) {
            System.out.println("PortConfig: Error- No ias instance to append to");
            return null;
          }
          return retNode;
        }

        // if id != null

        for (i = 0; i < listLen; i++) {
          Element childNode = (Element)childNodeList.item(i);
          gotID = childNode.getAttribute(ID_ATTRIBUTE);
          if (gotID.equals(id)) {
            retNode = childNode;
            break;
          }
        }
        if (retNode == null) {
          System.out.println("PortConfig: Error- No ias instance to append to");
          return null;
        }

        return retNode;
      }
    } // try
    catch (org.w3c.dom.DOMException dex) {
      System.out.println("PortConfig: failed to find the ias-instance");
      dex.printStackTrace();
      return null;
    }
    catch (Exception e) {
      System.out.println("PortConfig: failed to find the ias-instance" +
                         e.getMessage());
      e.printStackTrace();
      return null;
    }
  } // traverseToInstance


 /* Checks whether the parent already contains an element with the same
  * tag name and id as the given element.
  * Takes two arguments:
  * 1. the parent to search in
  * 2. the element itself
  */
 private static boolean isExisting(Element parent, Element newNode) {
    // Compares by id attribute among descendants with the same tag. DOM returns "" for a missing
    // attribute, so two elements without an id count as the same.
    String newNodeTagName = newNode.getTagName();

    boolean ret = false;
    NodeList childNodeList = null;

    int i = 0;

    try {
      childNodeList = parent.getElementsByTagName(newNodeTagName);
      int listLen = childNodeList.getLength();

      if (listLen == 0) {
        ret = false;
      }

      else {
        String newNodeID = newNode.getAttribute(ID_ATTRIBUTE);
        for (i = 0; i < listLen; i++) {
          Element childNode = (Element)childNodeList.item(i);
          String mID = childNode.getAttribute(ID_ATTRIBUTE);
          if (mID.equals(newNodeID)) {
            ret = true;
            break;
          }
        }
      }
    }
    catch (org.w3c.dom.DOMException dex) {
      System.out.println("PortConfig: failed to know whether " +
                          newNodeTagName + " exist");
      dex.printStackTrace();
      return false;
    }
    catch (Exception e) {
      System.out.println("PortConfig: " + e.getMessage());
      e.printStackTrace();
      return false;
    }

    return ret;
  }


  /** Gets a DOM Parser configured with the schema, in non-validating mode
   */
  public static DOMParser getParserWithoutFlag(String strSchemaDocFile) {
    // Returns null on any failure to build the schema, so callers must check for null before
    // parsing.
    DOMParser parser = new DOMParser();
    XMLSchema xmlSchema = null;
    URL schemaDocUrl = null;

    try {
      XSDBuilder builder = new XSDBuilder();
      schemaDocUrl = Util.createURL(strSchemaDocFile);
      xmlSchema = builder.build(schemaDocUrl);

      parser.setXMLSchema(xmlSchema);
      parser.setPreserveWhitespace(false);
      parser.retainCDATASection(true);

      // non-validating
      parser.setValidationMode(0);

      return parser;
    }
    catch (oracle.xml.parser.schema.XSDException xse) {
      System.out.println("PortConfig: failed to validate changes\n"+
                          xse.getMessage());
      return null;
    }
    catch (IOException ioe) {
      System.out.println("PortConfig: failed to validate changes\n" +
                         ioe.getMessage());
      return null;
    }
    catch (Exception e) {
      System.out.println("PortConfig: failed to validate changes\n" +
                         e.getMessage());
      return null;
    }
  }
}
