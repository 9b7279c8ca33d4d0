/*
 * Runs the status command end to end against one server that a ScratchHome starts before all tests
 * and shuts down after them. Each test runs opmnctl with space-split arguments and then checks the
 * printed text and the exit code that the home records. Because the same running server serves
 * every test, the tests only read status and never change what it reports. Exit code 1 comes back
 * for bad options or a malformed scope. Exit code 2 comes back when the server cannot be reached
 * or does not know the named instance.
 */
package oracle.ias.opmn.argus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ScratchHome;

/**
 * The status command as users run it, "opmnctl [<scope>] status [<options>]", against the opmn
 * server stand-in of a scratch home.
 */
public class ArgusTest {

  /**
   * Set once in startOpmn and shared by every test; its exitCode field holds the result of the
   * last command run through it.
   */
  private static ScratchHome h;

  @BeforeClass
  public static void startOpmn() throws Exception {
    h = new ScratchHome();
    h.opmnctl(new String[] {"start"});
    assertEquals(0, h.exitCode);
  }

  @AfterClass
  public static void stopOpmn() throws Exception {
    h.opmnctl(new String[] {"shutdown"});
  }

  /**
   * Splits on single spaces, so no argument can contain a space; a format such as "%pid5R%sta8C"
   * works because it has none.
   */
  private static String opmnctl(String args) throws Exception {
    return h.opmnctl(args.split(" "));
  }

  /**
   * Passes the whole output as the failure message, so a failed check shows everything the command
   * printed.
   */
  private static void assertHas(String out, String text) {
    assertTrue(out, out.contains(text));
  }

  @Test
  public void printsTheProcessTable() throws Exception {
    String out = opmnctl("status");
    assertEquals(0, h.exitCode);
    assertHas(out, "Processes in Instance: inst1.host1.example.com\n" +
      "---------------------------------+--------------------+---------+---------\n" +
      "ias-component                    | process-type       |     pid | status  \n");
    assertHas(out, "OC4JGroup:OC4J                   | OC4J:home          |    4211 | Alive   \n" +
                   "OC4JGroup:OC4J                   | OC4J:apps          |     N/A | Down    \n" +
                   "HTTP_Server                      | HTTP_Server        |    4180 | Alive   \n");

    out = opmnctl("status -l");
    assertHas(out, "| Alive    |       1001 |   262144 |   1:02:03 | http:8888,rmi:12401,jms:12601");

    // Worked example: %pid5R right-aligns the pid in 5 columns, so 4211 gives " 4211" and N/A
    // gives "  N/A". %sta8C centres the status in 8 columns with the odd space after it, so Alive
    // gives " Alive  " and Down gives "  Down  ". -fsep puts "," between columns, and the output
    // ends with one blank line.
    out = opmnctl("status -fmt %pid5R%sta8C -fsep , -noheaders");
    assertEquals(" 4211, Alive  \n  N/A,  Down  \n 4180, Alive  \n\n", out);
  }

  @Test
  public void scopesSelectInstances() throws Exception {
    String out = opmnctl("@cluster status");
    assertHas(out, "Processes in Instance: inst1.host1.example.com");
    assertHas(out, "Processes in Instance: inst2.host2.example.com");

    out = opmnctl("@instance:inst2.host2.example.com status");
    assertEquals(0, h.exitCode);
    assertHas(out, "|    5120 |");
    assertFalse(out, out.contains("inst1"));
    assertHas(opmnctl("@instance:inst2.host2.example.com status -l"), "| 722:13:20 |");
  }

  @Test
  public void filtersByComponent() throws Exception {
    String out = opmnctl("status ias-component=HTTP_Server");
    assertHas(out, "| HTTP_Server        |    4180 |");
    assertFalse(out, out.contains("OC4J"));
  }

  @Test
  public void repeatsWithCount() throws Exception {
    String out = opmnctl("status -c 2 -i 1");
    assertEquals(0, h.exitCode);
    // Splitting on the heading yields one more piece than there are headings, so length minus 1
    // counts the tables printed: 2 for -c 2.
    assertEquals(2, out.split("Processes in Instance").length - 1);
  }

  @Test
  public void printsApplications() throws Exception {
    String out = opmnctl("status -app");
    assertHas(out, "Applications in Instance: inst1.host1.example.com");
    assertHas(out, "application type: OC4J");
    assertHas(out, "pid  | name      | state   | ");
    assertHas(out, "4211 | petstore  | started | ");
    // The list items, joined by commas, appear only in the long form, which the next command
    // checks.
    assertFalse(out, out.contains("store,admin"));

    out = opmnctl("status -app -l");
    assertHas(out, "web-modules");
    assertHas(out, "store,admin");
  }

  @Test
  public void printsRequestPort() throws Exception {
    // (?s) lets .* span newlines, so the whole file is replaced by the digits of request="...",
    // which is the port that -port must print after "localhost:".
    String port = ScratchHome.read(h.conf("opmn.xml")).replaceAll("(?s).*request=\"(\\d+)\".*", "$1");
    assertEquals("localhost:" + port + "\n", opmnctl("status -port"));
  }

  @Test
  public void reachesOpmnByHostAndPort() throws Exception {
    // Takes the part after the colon of "localhost:<port>".
    String port = opmnctl("status -port").trim().split(":")[1];
    String out = h.java(new String[0], "oracle.ias.opmn.argus.Argus",
                        new String[] {"localhost", port});
    assertEquals(0, h.exitCode);
    assertHas(out, "OC4J:home");

    // Nothing answers on port 1 here, so Argus must report the failed connection and exit with 2.
    out = h.java(new String[0], "oracle.ias.opmn.argus.Argus", new String[] {"localhost", "1"});
    assertEquals(2, h.exitCode);
    assertHas(out, "Unable to connect to opmn on host \"localhost\", and port \"1\".");
  }

  @Test
  public void reportsErrors() throws Exception {
    String out = opmnctl("status -help");
    assertEquals(0, h.exitCode);
    assertHas(out, "Usage:");

    out = opmnctl("status -fmt %pid5R -l");
    assertEquals(1, h.exitCode);
    assertHas(out, "Option \"-fmt <fmtlist>\" and \"-l\" are mutually exclusive.");

    out = opmnctl("@bogus status");
    assertEquals(1, h.exitCode);
    assertHas(out, "Error: Invalid scope value - @bogus");

    out = opmnctl("@instance:nosuch status");
    assertEquals(2, h.exitCode);
    assertHas(out, "Unknown ias-instance: nosuch");
    assertHas(out, "Possible reason: scope \"instance:nosuch\" may not be valid.");

    // A new home whose server was never started, so status cannot connect.
    out = new ScratchHome().opmnctl(new String[] {"status"});
    assertHas(out, "Unable to connect to opmn.\nOpmn may not be up.");
  }
}
