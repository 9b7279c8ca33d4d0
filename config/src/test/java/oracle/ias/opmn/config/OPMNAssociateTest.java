/*
 * Runs OPMNAssociate in its own JVM against a new home whose server is started before each test
 * and shut down after it. The tool prints which install type it found and writes the discover list
 * into opmn.xml. A j2ee/home/oc4j.jar file switches the install type from Web Server to J2EE
 * Server, and that type also adds the default-web-site port. With -restart the tool restarts the
 * server and prints a status covering both instances; without it, the tool only says a restart is
 * needed.
 */
package oracle.ias.opmn.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ScratchHome;

/**
 * OPMNAssociate run as users run it, java -Doracle.home=<home> ... OPMNAssociate <address>, on a
 * scratch home whose opmn server stand-in is up.
 */
public class OPMNAssociateTest {

    private ScratchHome h;

    @Before
    public void startOpmn() throws Exception {
        h = new ScratchHome();
        h.opmnctl(new String[] {"start"});
        assertEquals(0, h.exitCode);
    }

    @After
    public void stopOpmn() throws Exception {
        h.opmnctl(new String[] {"shutdown"});
    }

    /**
     * Passes the home as the oracle.home system property; without it the tool fails, which
     * checksTheAddressAndTheHome checks.
     */
    private String associate(String[] args) throws Exception {
        return h.java(new String[] {"-Doracle.home=" + h.path()},
                      "oracle.ias.opmn.config.OPMNAssociate", args);
    }

    @Test
    public void associatesAJ2EEHomeAndRestartsOpmn() throws Exception {
        // Creating this file is what makes the tool report the J2EE Server install type.
        new File(h.home, "j2ee/home").mkdirs();
        new File(h.home, "j2ee/home/oc4j.jar").createNewFile();
        String out = associate(new String[] {"*225.0.0.1:6789", "-restart"});
        assertEquals(out, 0, h.exitCode);
        assertTrue(out, out.contains("Associating J2EE Server Install Type"));
        assertTrue(out, out.contains("OC4JGroup:OC4J                   | OC4J:apps          |     N/A | Alive"));
        assertTrue(out, out.contains("Processes in Instance: inst2.host2.example.com"));

        String xml = ScratchHome.read(h.conf("opmn.xml"));
        assertTrue(xml.contains("<discover list=\"*225.0.0.1:6789\"/>"));
        PortConfig pc = new PortConfig();
        pc.load(h.path());
        // The J2EE association must give home a default-web-site port with this range and the ajp
        // protocol.
        assertEquals("12501-12600", pc.getPortRange(null, "OC4J", "home", "default-web-site"));
        assertEquals("ajp", pc.getPortProtocol(null, "OC4J", "home", "default-web-site"));
    }

    @Test
    public void checksTheAddressAndTheHome() throws Exception {
        // Without j2ee/home/oc4j.jar no J2EE port range is written, and with no -restart the
        // output asks for a restart.
        String out = associate(new String[] {"*225.0.0.1:6789"});
        assertEquals(0, h.exitCode);
        assertTrue(out, out.contains("Associating Web Server Install Type"));
        assertTrue(out, out.contains("An OPMN restart is required"));
        assertFalse(ScratchHome.read(h.conf("opmn.xml")).contains("12501-12600"));

        // An address that does not start with "*" is still accepted, with a caution and exit 0.
        out = associate(new String[] {"host1:6789"});
        assertEquals(0, h.exitCode);
        assertTrue(out, out.contains("Caution: the specified discovery address did not start"));

        // An address outside the multicast range is refused with exit 1.
        out = associate(new String[] {"*10.0.0.1:6789"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("is not in the multicast address range"));

        out = associate(new String[] {"-restart"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("Missing required discover-address parameter"));

        out = associate(new String[] {"-debug"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("Missing required discover-address parameter"));

        out = h.java(new String[0], "oracle.ias.opmn.config.OPMNAssociate",
                     new String[] {"*225.0.0.1:6789"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("oracle.home system property needs to be specified."));

        // With the server down, the tool reports the failed connection and exits with 1; stopOpmn
        // then runs shutdown again.
        h.opmnctl(new String[] {"shutdown"});
        out = associate(new String[] {"*225.0.0.1:6789"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("Got an error while making a connection to OPMN"));
    }
}
