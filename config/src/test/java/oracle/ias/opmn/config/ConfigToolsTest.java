/*
 * Checks the opmn.xml editing tools by running each one in its own JVM through h.java, then
 * reading back its printed output, its exit code and the edited file. Every test gets a new
 * ScratchHome, so no edit carries over to another test. The file is read back either as text or
 * through PortConfig.load. Some tests call OC4JInstance directly in this JVM. Failing runs must
 * leave opmn.xml byte-for-byte unchanged, which the tests check by comparing the text before and
 * after.
 */
package oracle.ias.opmn.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import oracle.ias.opmn.config.exception.OC4JInstanceException;

import org.junit.Before;
import org.junit.Test;

import stubs.ScratchHome;

/**
 * The opmn.xml tools run as users run them, java oracle.ias.opmn.config.<Tool> ..., on a scratch
 * home made from stubs/oraclehome.
 */
public class ConfigToolsTest {

    private static final String INSTANCE = "inst1.host1.example.com";

    /**
     * Replaced before each test by makeHome.
     */
    private ScratchHome h;

    @Before
    public void makeHome() throws Exception {
        h = new ScratchHome();
    }

    /**
     * The tool runs as a separate java process with no extra JVM options; its output is returned
     * and its exit code is left in h.exitCode.
     */
    private String tool(String name, String[] args) throws Exception {
        return h.java(new String[0], "oracle.ias.opmn.config." + name, args);
    }

    private String opmnXml() throws Exception {
        return ScratchHome.read(h.conf("opmn.xml"));
    }

    /**
     * The temporary file is created inside the scratch home, and its path is returned so it can be
     * passed to a tool as an argument.
     */
    private String snippet(String xml) throws Exception {
        File f = File.createTempFile("snippet", ".xml", h.home);
        ScratchHome.write(f, xml);
        return f.getPath();
    }

    /**
     * Fails the test at once if opmn.xml cannot be loaded, so the port lookups after it run on a
     * loaded config.
     */
    private PortConfig loaded() {
        PortConfig pc = new PortConfig();
        assertTrue(pc.load(h.path()));
        return pc;
    }

    @Test
    public void onsPortPrintsTheNamedPort() throws Exception {
        // Pulls out the digits of the request attribute; (?s) lets .* cross newlines.
        String port = opmnXml().replaceAll("(?s).*request=\"(\\d+)\".*", "$1");
        assertEquals(port + "\n", tool("ONSPort", new String[] {h.path(), "request"}));
        assertEquals(0, h.exitCode);

        String out = tool("ONSPort", new String[] {h.path(), "nosuch"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("null or empty value for this port: nosuch"));
    }

    @Test
    public void oc4jPortPrintsTheProtocol() throws Exception {
        assertEquals("protocol is http\n", tool("OC4JPort", new String[] {h.path()}));
    }

    @Test
    public void oc4jInstanceAddsProcessTypes() throws Exception {
        String[] args = {"-o", h.path(), "-i", "OC4J"};
        // The first run adds home3 and says it was missing. The second run finds home3 and must
        // leave the file exactly as it was, so the tool is idempotent.
        assertEquals("no home3 in OC4J\n", tool("OC4JInstance", args));
        assertTrue(opmnXml().contains("<process-type id=\"home3\""));
        String once = opmnXml();
        assertEquals("exisiting home3 in OC4J\n", tool("OC4JInstance", args));
        assertEquals(once, opmnXml());

        // -f takes the process-type definition from a snippet file instead of the default one.
        String file = snippet("<ias-component id=\"OC4J\"><process-type id=\"home4\">" +
                              "<process-set id=\"s\" numprocs=\"1\"/></process-type></ias-component>");
        tool("OC4JInstance", new String[] {"-o", h.path(), "-i", "OC4J", "-f", file});
        assertEquals(0, h.exitCode);
        assertTrue(opmnXml().contains("<process-type id=\"home4\""));

        String out = tool("OC4JInstance", new String[] {"-o", h.path(), "-i", "OC4J", "-f", "nosuch"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("failed to read the snippet file nosuch"));

        // In-process call: init must come before addByStr. The snippet declares ISO-8859-1 and
        // holds a non-ASCII id, which must come through intact in opmn.xml.
        OC4JInstance d = new OC4JInstance(h.path(), "OC4J");
        d.init();
        d.addByStr("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><ias-component id=\"OC4J\">" +
                   "<process-type id=\"h\u00f4me5\"/></ias-component>");
        assertTrue(opmnXml().contains("<process-type id=\"h\u00f4me5\""));
    }

    @Test
    public void oc4jInstanceKeepsTheLastProcessType() throws Exception {
        // Removing apps succeeds because OC4J still has home. HTTP_Server has only one
        // process-type, so removing it must throw and leave the element in place.
        new OC4JInstance(h.path(), "OC4J").remove("apps");
        assertFalse(opmnXml().contains("\"apps\""));
        try {
            new OC4JInstance(h.path(), "HTTP_Server").remove("HTTP_Server");
            fail();
        } catch (OC4JInstanceException e) {
            assertTrue(e.getMessage().contains("last process-type"));
        }
        assertTrue(opmnXml().contains("<process-type id=\"HTTP_Server\""));
    }

    @Test
    public void compInstMergesComponents() throws Exception {
        // The second snippet names the same component, so its admin type must merge into the
        // existing WebCache element after cache rather than add a second component.
        String first = snippet("<ias-component id=\"WebCache\">\n  <process-type id=\"cache\">\n" +
                               "    <port id=\"listen\" range=\"7778\"/>\n  </process-type>\n" +
                               "</ias-component>\n");
        tool("CompInst", new String[] {h.path(), first, INSTANCE});
        assertEquals(0, h.exitCode);
        String second = snippet("<ias-component id=\"WebCache\"><process-type id=\"admin\"/>" +
                                "</ias-component>");
        tool("CompInst", new String[] {h.path(), second, INSTANCE});
        assertEquals(0, h.exitCode);
        String xml = opmnXml();
        assertEquals(1, xml.split("<ias-component id=\"WebCache\"").length - 1);
        assertTrue(xml, xml.matches("(?s).*<process-type id=\"cache\">\\s*<port id=\"listen\" " +
                                    "range=\"7778\"/>\\s*</process-type>\\s*" +
                                    "<process-type id=\"admin\"/>.*"));

        // Adding the same snippet again must fail with exit 1 and leave the file unchanged.
        String out = tool("CompInst", new String[] {h.path(), second, INSTANCE});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("Error: can not append"));
        assertEquals(xml, opmnXml());
    }

    @Test
    public void compInstRefusesWhatBreaksTheSchema() throws Exception {
        String before = opmnXml();
        // Puts a port after the process-set, the reverse of the port-then-process-set order that
        // the PortConfig insert test expects. The validating parse must reject it and leave the
        // file untouched.
        String bad = snippet("<ias-component id=\"Bad\"><process-type id=\"p\">" +
                             "<process-set id=\"s\"/><port id=\"late\"/></process-type></ias-component>");
        String out = tool("CompInst", new String[] {h.path(), bad, INSTANCE});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("XMLParseException"));
        assertEquals(before, opmnXml());
    }

    @Test
    public void compDeInstRemovesProcessTypesAndComponents() throws Exception {
        // With a process-type argument only that type goes and home stays. Without one the whole
        // component is removed, and an unknown component fails with exit 1.
        tool("CompDeInst", new String[] {h.path(), "OC4J", INSTANCE, "apps"});
        assertEquals(0, h.exitCode);
        String xml = opmnXml();
        assertFalse(xml.contains("\"apps\""));
        assertTrue(xml.contains("<process-type id=\"home\""));

        tool("CompDeInst", new String[] {h.path(), "OC4J", INSTANCE});
        assertEquals(0, h.exitCode);
        assertFalse(opmnXml().contains("OC4J"));

        String out = tool("CompDeInst", new String[] {h.path(), "Nope", INSTANCE});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("there is no ias component with that ID: Nope"));
    }

    @Test
    public void topologyConfigWritesAndDeletesDiscover() throws Exception {
        // update must write topology with its discover list just after the notification-server
        // port; delete then removes the whole topology element.
        tool("TopologyConfig", new String[] {h.path(), "update", "discover=*224.0.1.37:8205"});
        assertEquals(0, h.exitCode);
        assertTrue(opmnXml().matches("(?s).*<notification-server>\\s*<port [^>]*/>\\s*<topology>" +
                                     "\\s*<discover list=\"\\*224.0.1.37:8205\"/>\\s*</topology>.*"));

        tool("TopologyConfig", new String[] {h.path(), "delete", "discover"});
        assertEquals(0, h.exitCode);
        assertFalse(opmnXml().contains("topology"));

        // Rewrites opmn.xml as ISO-8859-1 bytes with every UTF-8 text changed to ISO-8859-1, and
        // adds a comment holding é. After update the é must still decode from ISO-8859-1, so the
        // tool must keep the file's encoding.
        java.nio.file.Files.write(h.conf("opmn.xml").toPath(), opmnXml().replace("UTF-8", "ISO-8859-1")
            .replace("<notification-server>", "<!-- caf\u00e9 --><notification-server>").getBytes("ISO-8859-1"));
        tool("TopologyConfig", new String[] {h.path(), "update", "discover=*224.0.1.37:8205"});
        assertEquals(0, h.exitCode);
        assertTrue(new String(java.nio.file.Files.readAllBytes(h.conf("opmn.xml").toPath()), "ISO-8859-1")
                   .contains("caf\u00e9"));
    }

    @Test
    public void portConfigUpdatesInsertsAndDeletes() throws Exception {
        // Changes the range of an existing port. The lookups pass null as the first argument.
        String[] update = {h.path(), "update", "ias-component=OC4J", "process-type=home",
                           "portid=rmi", "range=14401-14500"};
        tool("PortConfig", update);
        assertEquals(0, h.exitCode);
        assertEquals("14401-14500", loaded().getPortRange(null, "OC4J", "home", "rmi"));

        // apps has no default-web-site port, so update inserts one. The insert must write id,
        // protocol and range in that order and place the port before the process-set.
        String[] insert = {h.path(), "update", "ias-component=OC4J", "process-type=apps",
                           "portid=default-web-site", "range=9000", "protocol=ajp"};
        tool("PortConfig", insert);
        assertEquals(0, h.exitCode);
        assertEquals("ajp", loaded().getPortProtocol(null, "OC4J", "apps", "default-web-site"));
        assertTrue(opmnXml().matches("(?s).*<port id=\"default-web-site\" protocol=\"ajp\" " +
                                     "range=\"9000\"/>\\s*<process-set.*"));

        // insertifnotfound=false turns the missing ssl port into an error, exit 1, with nothing
        // added.
        tool("PortConfig", new String[] {h.path(), "update", "insertifnotfound=false",
                                         "ias-component=OC4J", "process-type=apps",
                                         "portid=ssl", "range=4443"});
        assertEquals(1, h.exitCode);
        assertFalse(loaded().doesPortIDExist(null, "OC4J", "apps", "ssl"));

        tool("PortConfig", new String[] {h.path(), "delete", "ias-component=OC4J",
                                         "process-type=home", "portid=jms"});
        assertEquals(0, h.exitCode);
        assertFalse(loaded().doesPortIDExist(null, "OC4J", "home", "jms"));

        // Without ias-component the tool refuses the request.
        String out = tool("PortConfig", new String[] {h.path(), "update", "process-type=home",
                                                      "portid=jms", "range=1", "protocol=x"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("One of the following required"));
    }

    @Test
    public void portConfigWildcardsAndModuleFilter() throws Exception {
        // process-type=* applies the range to every type of OC4J, here both home and apps.
        tool("PortConfig", new String[] {h.path(), "update", "ias-component=OC4J", "process-type=*",
                                         "portid=jms", "range=15601-15700"});
        assertEquals(0, h.exitCode);
        PortConfig pc = loaded();
        assertEquals("15601-15700", pc.getPortRange(null, "OC4J", "home", "jms"));
        assertEquals("15601-15700", pc.getPortRange(null, "OC4J", "apps", "jms"));

        // With both ids wildcarded, module-id=OHS limits the change so that HTTP_Server gets ssl
        // and OC4J home does not.
        tool("PortConfig", new String[] {h.path(), "update", "ias-component=*", "process-type=*",
                                         "module-id=OHS", "portid=ssl", "range=4443"});
        assertEquals(0, h.exitCode);
        pc = loaded();
        assertTrue(pc.doesPortIDExist(null, "HTTP_Server", "HTTP_Server", "ssl"));
        assertFalse(pc.doesPortIDExist(null, "OC4J", "home", "ssl"));
    }

    @Test
    public void portConfigPartialSuccessIsSavedAndFails() throws Exception {
        // Removes HTTP_Server's process-set first. The wildcard insert then succeeds for OC4J apps
        // and not for HTTP_Server; the run exits with 1, yet the successful part is saved.
        ScratchHome.write(h.conf("opmn.xml"),
                          opmnXml().replace("<process-set id=\"HTTP_Server\" numprocs=\"1\"/>", ""));
        String out = tool("PortConfig", new String[] {h.path(), "update", "ias-component=*",
                                                      "process-type=*", "portid=ssl", "range=4443"});
        assertEquals(1, h.exitCode);
        assertTrue(out, out.contains("only had partial success"));
        PortConfig pc = loaded();
        assertTrue(pc.doesPortIDExist(null, "OC4J", "apps", "ssl"));
        assertFalse(pc.doesPortIDExist(null, "HTTP_Server", "HTTP_Server", "ssl"));
    }

    @Test
    public void portConfigWritesNothingWithoutTheSchema() throws Exception {
        String before = opmnXml();
        // With the schema file gone, the tool must fail and write nothing.
        h.conf("opmn.xsd").delete();
        tool("PortConfig", new String[] {h.path(), "delete", "ias-component=OC4J",
                                         "process-type=home", "portid=jms"});
        assertEquals(1, h.exitCode);
        assertEquals(before, opmnXml());
    }
}
