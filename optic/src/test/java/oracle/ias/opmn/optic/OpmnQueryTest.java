package oracle.ias.opmn.optic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The client's reading of opmn's answers and its mapping of failures, against a loopback HTTP
 * server that gives the answer each test sets.
 */
public class OpmnQueryTest implements HttpHandler {

  private HttpServer server;
  private int code = 200;
  private String body = "<response/>";
  private String asked = null;

  @Before
  public void startServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this);
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  public void handle(HttpExchange exchange) throws IOException {
    asked = exchange.getRequestURI().toString();
    byte[] bytes = body.getBytes("UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private OpmnQuery query() throws OpticException {
    return new OpmnQuery("localhost", server.getAddress().getPort(), OpmnHostPort.REQUEST,
                         null, true);
  }

  @Test
  public void readsProcessesWithMissingValues() throws Exception {
    body = "<response><ias-instance id='i1'>" +
           "<process uid='7' status='Alive' type='OC4J' up-time=''>" +
           "<port protocol='http' port='80'/><port protocol='rmi'/>" +
           "<application name='shop' state='started'><attribute name='requests' value='3'/>" +
           "<list name='modules'><item>a</item><item>b</item></list><list name='none'/>" +
           "</application></process></ias-instance></response>";
    List procs = query().getProc(OpmnQuery.buildDmsQuery("cluster", "OC4J", null));
    assertEquals("/dms?scope=cluster&ias-component=OC4J", asked);
    assertEquals(1, procs.size());
    OpmnProcess proc = (OpmnProcess)procs.get(0);
    assertEquals("i1", proc.getIasInstanceName());
    assertEquals("N/A", proc.getIasClusterName());
    assertEquals("7", proc.getUid());
    assertEquals("N/A", proc.getPid());
    assertEquals("N/A", proc.getUpTime());
    OpmnConn conn = (OpmnConn)proc.getConnList().get(1);
    assertEquals("rmi:N/A", conn.getProtocol() + ":" + conn.getPort());
    IasApplication app = (IasApplication)proc.getAppList().get(0);
    assertEquals("shop", app.getName());
    assertEquals(proc, app.getParent());
    assertEquals("started", app.getState());
    assertEquals("3", app.getAttributes().get("requests"));
    assertEquals(Arrays.asList(new String[] {"a", "b"}),
                 Arrays.asList((String[])app.getLists().get("modules")));
    assertEquals(0, ((String[])app.getLists().get("none")).length);
  }

  @Test
  public void findsAndStartsAnInstance() throws Exception {
    assertNull(query().getIasInstance(null));
    assertEquals("/dms?scope=instance", asked);

    body = "<response><ias-instance id='i2' ias-cluster='c'/></response>";
    IasInstance ins = query().getIasInstance("i2");
    assertEquals("/dms?scope=instance:i2", asked);
    assertEquals("i2", ins.getName());
    ins.start(null);
    assertEquals("/start?scope=instance:i2", asked);
    ins.start("OC4J");
    assertEquals("/start?scope=instance:i2&ias-component=OC4J", asked);
  }

  @Test
  public void mapsFailures() throws Exception {
    code = 400;
    body = "Invalid scope: x\n";
    try {
      query().getProc("dms?scope=x");
      fail();
    } catch (OpticBadRequestException e) {
      assertEquals("Invalid scope: x", e.getMessage());
    }

    code = 200;
    body = "not xml";
    try {
      query().getProc("dms");
      fail();
    } catch (OpticBadResponseException e) {
    }

    code = 500;
    try {
      query().getProc("dms");
      fail();
    } catch (OpticBadResponseException e) {
    }

    OpmnQuery closed = query();
    server.stop(0);
    try {
      closed.getProc("dms");
      fail();
    } catch (OpticBadConnectException e) {
      assertTrue(e.getBaseException() instanceof ConnectException);
    }
  }

  @Test
  public void phoneReadsTheRequestPortOfOpmnXml() throws Exception {
    File home = java.nio.file.Files.createTempDirectory("oraclehome").toFile();
    File conf = new File(home, "opmn/conf");
    conf.mkdirs();
    java.nio.file.Files.write(new File(conf, "opmn.xml").toPath(),
      ("<opmn xmlns='http://www.oracle.com/ias-instance'><notification-server>" +
       "<port local='6100' remote='6200' request='6003'/></notification-server></opmn>").
      getBytes("UTF-8"));
    OpmnPhone phone = new OpmnPhone(OpmnHostPort.REQUEST, home.getPath());
    assertEquals("localhost:6003", phone.getHost() + ":" + phone.getPort());

    try {
      new OpmnQuery(home.getPath() + "/nosuch");
      fail();
    } catch (OpticBadXMLConfigException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("request"));
    }
  }
}
