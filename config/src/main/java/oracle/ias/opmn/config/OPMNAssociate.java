/*
 * Joins this Oracle installation to a group of OPMN instances by writing a discovery address into
 * opmn.xml. main must call setupAssociate before executeAssocCmd. Setup reads oracle.home and the
 * arguments, validates the address, checks that opmnctl exists and that OPMN answers, then sets
 * initDone. executeAssocCmd picks the install type from files on disk and runs the topology
 * update, plus the OC4J port update for a J2EE-only install. Restarting OPMN and printing cluster
 * status happen only with -restart; otherwise the user is told a restart is needed.
 */
package oracle.ias.opmn.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.ias.opmn.optic.IasInstance;
import oracle.ias.opmn.optic.OpmnAdmin;
import oracle.ias.opmn.optic.OpmnQuery;
import oracle.ias.opmn.optic.OpticBadConnectException;
import oracle.ias.opmn.optic.OpticBadRequestException;
import oracle.ias.opmn.optic.OpticBadResponseException;
import oracle.ias.opmn.optic.OpticBadXMLConfigException;

public class OPMNAssociate
{
    private String oraHome;
    private String opmnctlCmd;
    private boolean opmnRestart;
    private boolean debug;
    
    private String oc4jName;
    private String oc4jWebsiteName;
    private String oc4jPortRange;
    private String oc4jWebsiteProtocol;

    private String discoveryAdd;
    /**
     * Set from os.name in setupAssociate; it chooses between opmnctl.exe and opmnctl and between
     * the two Apache launcher paths.
     */
    private boolean isWindows;

    private OpmnAdmin opmnAdmin;
    private OpmnQuery opmnQuery;
    private IasInstance iasInstance;

    /**
     * Flags may appear anywhere, but the first argument must be the discovery address.
     */
    private static String RESTART_ARG = "-restart";
    private static String DEBUG_ARG   = "-debug";

    /**
     * Becomes true only at the end of a successful setupAssociate; executeAssocCmd refuses to run
     * until then.
     */
    boolean initDone;
    
    public OPMNAssociate()
    {
	opmnRestart    = false;
	debug          = false;
	initDone       = false;

	// These defaults feed executePortConfigCmd, and nothing in this class changes them afterwards.
	oc4jName               = "home";
	oc4jWebsiteName        = "default-web-site";
	oc4jPortRange          = "12501-12600";
	oc4jWebsiteProtocol    = "ajp";
	discoveryAdd           = null;
	isWindows              = false;
    }           

    public static void main(String args[])
    {
	// Checking args.length first is required because setupAssociate reads args[0] without a bounds
	// check.
	if (args.length == 0 || args[0].equals("-h") || args[0].equals("-help"))
	{
	    usage();
	    System.exit(0);
	}

	OPMNAssociate associate = new OPMNAssociate();

	if (!associate.setupAssociate(args))
	{
	    System.out.println("ERROR: Program could not initialise.");
	    System.exit(1);
	}

	if (!associate.executeAssocCmd())
	{
	    System.out.println("ERROR: Program could not run the associate command.");
	    System.exit(1);
	}

	System.exit(0);
    }

    public boolean setupAssociate(String args[])
    {
        oraHome = System.getProperty("oracle.home");
        if (oraHome == null)
        {
            System.out.println("oracle.home system property needs to be specified.");
            usage();
            return false;
        }

        oraHome = oraHome.trim();
        // A leading quote is assumed to pair with a trailing one, so both the first and last
        // characters are removed: a quoted "/u01/oh" becomes /u01/oh.
        if (oraHome.startsWith("\""))
            oraHome = oraHome.substring(1, oraHome.length() - 1);
        // Dropping a trailing separator keeps the paths built below from containing a doubled
        // separator.
        if (oraHome.endsWith(File.separator))
            oraHome = oraHome.substring(0, oraHome.length() - 1);

	if ((System.getProperty("os.name")).indexOf("Windows") >= 0)
	    isWindows = true;
       
	if (isWindows)
	{
	    opmnctlCmd = oraHome + File.separator +
		         "opmn"  + File.separator +
		         "bin"    + File.separator +
		         "opmnctl.exe";
	}
	else
	{
	    opmnctlCmd = oraHome + File.separator +
		         "opmn"  + File.separator +
		         "bin"    + File.separator +
		         "opmnctl";
	}

	// The address must come first, so a flag in that position means the address was left out.
	if (args[0].equals(RESTART_ARG) || args[0].equals(DEBUG_ARG))
	{
	    errorNoAddress();
	    return false;
	}

	// Flags are matched at any position after the address; any other extra argument is silently
	// ignored.
	for (int i = 0; i < args.length; i++)
	{
	    if (args[i].equals(RESTART_ARG))
	    {
		opmnRestart = true;
	    }
	    else if (args[i].equals(DEBUG_ARG))
	    {
		debug = true;
	    }
	}

	discoveryAdd = args[0];
	discoveryAdd = discoveryAdd.trim();

	if (!isDiscoveryAddValid())
	{
	    errorBadMulticastAddress();
	    return false;
	}

	// Checked before contacting OPMN, so a wrong oracle.home is reported with the exact path that
	// was tried.
	if (!(new File(opmnctlCmd)).exists())
	{
	    errorNoOpmnctl(opmnctlCmd);
	    return false;
	}

	try
	{
	    opmnAdmin = new OpmnAdmin(oraHome);
	    opmnQuery = new OpmnQuery(oraHome);

	    // A null instance is reported as OPMN being down, and setup stops before initDone is set.
	    iasInstance = opmnQuery.getIasInstance(null);
	    if (iasInstance == null)
	    {
		System.out.println("OPMN needs to be up before this program is run.");
		System.out.println("Please bring OPMN up and then try this command again.");
		return false;
	    }
	}
	catch(OpticBadXMLConfigException ex)
	{
	    System.out.println("Got an error while reading opmn.xml file.");
	    System.out.println("The error situations can be one of the following: ");
	    System.out.println("1. opmn.xml does not exist, 2. It is garbled, 3. file is not of correct XML format 4. It is missing some required information.");
	    if (debug)
		ex.printStackTrace();
	    return false;
	}
	catch(OpticBadResponseException ex)
	{
	    System.out.println("Got an error while communicating with OPMN - parse error in the response");
	    if (debug)
		ex.printStackTrace();
	    return false;
	}
	catch(OpticBadConnectException ex)
	{
	    System.out.println("Got an error while making a connection to OPMN, reading from the connection or closing the connection.");	
	    if (debug)
		ex.printStackTrace();
	    return false;
	}
	catch(OpticBadRequestException ex)
	{
	    System.out.println("Got an error while communicating with OPMN. Either the request could not be created successfully or OPMN could not understand it correctly.");	
	    if (debug)
		ex.printStackTrace();
	    return false;
	}

	initDone = true;
	return true;
    }

    public boolean executeAssocCmd()
    {
	if (!initDone)
	{
	    System.out.println("Please initialize OPMNAssociate before invoking this method");
	    return false;
	}

	String oc4jJarPath = oraHome            + File.separator +
			     "j2ee"         + File.separator +
			     "home"         + File.separator +
			     "oc4j.jar";

	File oc4jJar = new File(oc4jJarPath);

	String apachePath;
	if (isWindows)
	{
	    apachePath = oraHome            + File.separator +
			 "Apache"       + File.separator + 
			 "Apache.exe";
	}
	else
	{
	    apachePath = oraHome            + File.separator +
			 "Apache"       + File.separator + 
			 "Apache"       + File.separator + 
			 "bin"          + File.separator + 
			 "apachectl";
	}

	File apacheFile= new File(apachePath);

        // The install type is decided by files on disk. oc4j.jar plus the Apache launcher means
        // integrated, and oc4j.jar alone means J2EE server. Without oc4j.jar the install is
        // treated as web server, whether or not Apache exists.
        if (oc4jJar.exists())
        {
	    if (apacheFile.exists())
	    {
		/* both OC4J and Apache exist => Integrated */
		return assocInteg();
	    }
	    else
	    {
		/* only OC4J exists => Standalone */
		return assocOC4J();
	    }
        }
	else
	{
	    /* no OC4J => Web Server */
	    return assocOHS();
	}
    }

    /**
     * The integrated and web server paths do the same work and differ only in the banner printed.
     */
    private boolean assocInteg()
    {
	System.out.println("Associating Integrated Install Type" + "\n");
	System.out.println("Setting OPMN discovery address to " +  discoveryAdd + "\n");
	    
	// A "*" prefix marks a multicast address; an address without it is still written, only with
	// this warning.
	if (!discoveryAdd.startsWith("*"))
	    System.out.println("Caution: the specified discovery address did not start with \"*\" so group operations won't be acknowledged" + "\n");

	if (executeTopologyCmd())
	{
	    executeRestart();
	    return true;
	}
	else
	{
	    System.out.println("OPMN discovery address could not be set successfully.");
	    System.out.println("Please investigate the reasons for it and run this program again.");
	    return false;
	}
    }

    private boolean assocOHS()
    {
	System.out.println("Associating Web Server Install Type" + "\n");
	System.out.println("Setting OPMN discovery address to: " + discoveryAdd + "\n");
	    
	if (!discoveryAdd.startsWith("*"))
	    System.out.println("Caution: the specified discovery address did not start with \"*\" so group operations won't be acknowledged" + "\n");

	if (executeTopologyCmd())
	{
	    executeRestart();
	    return true;
	}
	else
	{
	    System.out.println("OPMN discovery address could not be set successfully.");
	    System.out.println("Please investigate the reasons for it and run this program again.");
	    return false;
	}
    }

    private boolean assocOC4J()
    {
	System.out.println("Associating J2EE Server Install Type" + "\n");
	System.out.println("Setting OPMN discovery address to: " + discoveryAdd + "\n");

	if (!discoveryAdd.startsWith("*"))
	    System.out.println("Caution: the specified discovery address did not start with \"*\" so group operations won't be acknowledged" + "\n");

	// Both updates run even if the first fails, because each result is stored in its own variable
	// before either is tested.
	boolean topologyCmdRes   = executeTopologyCmd();
	boolean portConfigCmdRes = executePortConfigCmd();

	// A restart follows if either change was written, but true is returned only when both
	// succeeded.
	if (topologyCmdRes || portConfigCmdRes)
	    executeRestart();

	if (topologyCmdRes && portConfigCmdRes)
	    return true;
	else
	    return false;
    }

    private void executeOPMNStatus()
    {
	String[] statusCmd = {opmnctlCmd, "@cluster", "status"};

	executeCmd(statusCmd);
    }

    private void executeCmd(String[] cmd)
    {
	BufferedReader stdoutFile = null;
	BufferedReader stderrFile = null;
	String line;
	
	if (debug)
	    System.out.println(String.join(" ", cmd));	

	try
	{
	    // stderr goes to a file, so a full stderr pipe cannot stall the child while stdout is read
	    File errFile = File.createTempFile("opmnctl", ".err");
	    errFile.deleteOnExit();
	    Process process = new ProcessBuilder(cmd).redirectError(errFile).start();

	    // Close the input stream.
	    process.getOutputStream().close();

	    // read output from the process.
	    stdoutFile = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    // Stdout is read to end of stream before waitFor, so the child cannot block on a full
	    // stdout pipe.
	    line = stdoutFile.readLine();
	    if (line != null)
	    {
		System.out.println(line);
		while ((line = stdoutFile.readLine()) != null)
		    System.out.println(line);
	    }

	    // read error message output from the process.
	    process.waitFor();
	    stderrFile = new BufferedReader(new FileReader(errFile));
	    line = stderrFile.readLine();
	    if (line != null)
	    {
		System.out.println(line);
		while ((line = stderrFile.readLine()) != null)
		    System.out.println(line);
	    }
	    else
		System.out.println("OPMN command executed successfully");	    
	}            
	catch (IOException | InterruptedException ex)
	{
	    System.out.println("Error occurred while executing the status command");
	    if (debug)
		ex.printStackTrace();
	}     
    }

    private boolean executeTopologyCmd()
    {
	String sep = File.separator;
	String opmnFile = oraHome + sep + "opmn" + sep + "conf" + sep + "opmn.xml";

	try
	{
	    // Any failure in load, setDiscover or save falls to the catch, so the caller learns only
	    // success or failure.
	    TopologyConfig topologyConfig = new TopologyConfig(opmnFile);

	    topologyConfig.load();
	    topologyConfig.setDiscover(discoveryAdd);
	    topologyConfig.save();

	    return true;
	}
	catch(Exception ex)
	{
	    System.out.println("Got an error while inserting the discovery address into the opmn.xml file");
	    if (debug)
		ex.printStackTrace();
	    return false;
	}
    }

    /**
     * Reconfigures the home instance's default-web-site to AJP, as the usage text describes. It
     * loads, updates and saves opmn.xml in that order, and stops at the first failing step.
     */
    private boolean executePortConfigCmd()
    {
	PortConfig portConfig = new PortConfig();
	
	if (!portConfig.load(oraHome))
	{
	    System.out.println("PortConfig command failed during loading of opmn.xml");
	    return false;
	}

	portConfig.setInsertFlagOfUpdate(false);
	
	portConfig.setModuleID("OC4J");
	
	// The website name, the port range 12501-12600 and the protocol ajp all come from the
	// constructor defaults.
	portConfig.updatePortElement("update", null,"*","*",oc4jWebsiteName,oc4jPortRange,oc4jWebsiteProtocol);

	int opStatus = portConfig.getOpStatus();
	
	// A full failure returns before save, so opmn.xml is left unchanged; a partial result
	// continues and is still saved.
	if (opStatus == PortConfig.PORT_CONFIG_FAIL)
	{
	    System.out.println("PortConfig command failed while updating the port element(s)");
	    return false;	    
	}
	else if (opStatus == PortConfig.PORT_CONFIG_PARTIAL)
	{
	    System.out.println("PortConfig command partially succeeded.");
	    System.out.println("Continuing with the rest of the association tasks.");	    
	}
	    
	if (!portConfig.save())
	{
	    System.out.println("PortConfig command failed while trying to save opmn.xml file");
	    return false;	    
	}
	
	return true;
    }


    private void executeRestart()
    {
	if (opmnRestart)
	{
	    try
	    {
		// Shutdown, start and instance start run in that order. An error in any step skips the
		// remaining steps, but the cluster status is still printed below.
		opmnAdmin.shutdownOpmnServer();
		opmnAdmin.startOpmnServer();
		iasInstance.start(null);
	    }
	    catch(Exception ex)
	    {
		System.out.println("Got an error while trying to restart OPMN");
		if (debug)
		    ex.printStackTrace();
	    }
	    executeOPMNStatus();
	}
	else
	    // make the user aware that a restart is required!
	    System.out.println("An OPMN restart is required for changes to take effect" + "\n");	
    }

    private boolean isDiscoveryAddValid()
    {
	// Addresses without "*" are treated as unicast and accepted with no lookup.
	if (!discoveryAdd.startsWith("*"))
	{
	    // Unicast -- no checking required
	    return true;
	}

	int indexAtColon = discoveryAdd.indexOf(":");

	if (indexAtColon == -1)
	    System.out.println("INFO: Expecting discovery address to have port in it. Continuing...");

	String addrPart;
	if (indexAtColon == -1)
	    addrPart = discoveryAdd.substring(1);
	else
	    addrPart = discoveryAdd.substring(1, indexAtColon);

	InetAddress addr;
	try
	{
	    // getByName accepts a literal address or a host name; a host name has to be resolved
	    // first.
	    addr = InetAddress.getByName(addrPart);
	}
	catch(UnknownHostException ex)
	{
	    // we will be here if addrPart cannot be resolved to an address
	    System.out.println("Got an invalid multicast address: " + addrPart);
	    if (debug)
		ex.printStackTrace();
	    return false;
	}

	return addr.isMulticastAddress();
    }

    private static void errorNoOpmnctl(String opmnctlCmd)
    {
	System.out.println("Error:" + "\n");
	System.out.println("  The opmnctl utility cannot be found at:");
	System.out.println("  " + opmnctlCmd);
    }

    private static void errorNoAddress()
    {
	System.out.println("Error:" + "\n");
	System.out.println("  Missing required discover-address parameter" + "\n");
	System.out.println("Use the -h option to get help" + "\n");
    }

    private static void errorBadMulticastAddress()
    {
	System.out.println("Discovery address is not in the multicast address range of 224.0.0.0 through 239.255.255.255");
	System.out.println("Please run the program with a valid address.");
    }

    private static void usage()
    {
	System.out.println("Usage: opmnassociate discovery_address [-restart] [-debug]\n\n");
	System.out.println("Where:\n");
	System.out.println("  discovery_address: common multicast address for OPMN to use\n");
	System.out.println("  -restart         : if set to true, OPMN will be restarted by this operation\n\n");
	System.out.println("  -debug           : if set to true, debug messages will be printed\n\n");
	System.out.println("Effect:\n");
	System.out.println("  opmnassociate sets the current Oracle installation with the specified");
	System.out.println("  discovery_address so that it can communicate with other OPMN instances");
	System.out.println("  which use the same discovery_address.\n");
	System.out.println("  If it is executed within a J2EE install type it will reconfigure the");
	System.out.println("  default-web-site within the home instance to run in AJP mode so that it");
	System.out.println("  can service requests from an Oracle HTTP Server process.\n\n");
	System.out.println("Examples:\n");
	System.out.println("  opmnassociate \"*225.0.0.1:6789\"");
	System.out.println("  opmnassociate \"*225.0.0.1:6789\" -restart");
	System.out.println("\nOther requirements:\n");
	System.out.println("  OPMN needs to be up before this program is run");
    }
}
