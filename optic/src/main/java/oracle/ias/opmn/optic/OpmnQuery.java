package oracle.ias.opmn.optic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Sends requests to one opmn server over HTTP on its request port and reads the XML answers:
 * <response><ias-instance id ias-cluster><process ..>..</process>..</ias-instance>..</response>.
 */
public class OpmnQuery {

  private String host;
  private int port;

  public OpmnQuery(String oraHome) throws OpticBadXMLConfigException {
    this(null, 0, OpmnHostPort.REQUEST, oraHome, true);
  }

  /**
   * With a null host, host and port are those of the named port in oraHome's opmn.xml. The flag
   * is accepted and not used: every request opens a connection of its own.
   */
  public OpmnQuery(String host, int port, String portName, String oraHome, boolean flag)
    throws OpticBadXMLConfigException {
    if (host == null) {
      OpmnPhone phone = new OpmnPhone(portName, oraHome);
      host = phone.getHost();
      port = phone.getPort();
    }
    this.host = host;
    this.port = port;
  }

  /**
   * The text of a status request. Each part is left out when null; a null scope means the local
   * instance.
   */
  public static String buildDmsQuery(String scope, String component, String processType) {
    StringBuffer sb = new StringBuffer("dms");
    addParam(sb, "scope", scope);
    addParam(sb, "ias-component", component);
    addParam(sb, "process-type", processType);
    return sb.toString();
  }

  /**
   * The processes of every instance in the answer, as OpmnProcess, in the server's order.
   */
  public List getProc(String query) throws OpticBadConnectException,
                                           OpticBadRequestException,
                                           OpticBadResponseException {
    List procs = new ArrayList();
    NodeList instances = request(query).getElementsByTagName("ias-instance");
    for (int i = 0; i < instances.getLength(); i++) {
      Element ins = (Element)instances.item(i);
      IasInstance iasInstance = new IasInstance(ins, this);
      NodeList nl = ins.getElementsByTagName("process");
      for (int j = 0; j < nl.getLength(); j++) {
        procs.add(new OpmnProcess((Element)nl.item(j), iasInstance));
      }
    }
    return procs;
  }

  /**
   * The named instance, or the server's own when name is null; null when the server reports none.
   */
  public IasInstance getIasInstance(String name) throws OpticBadConnectException,
                                                        OpticBadRequestException,
                                                        OpticBadResponseException {
    String scope = (name == null) ? "instance" : "instance:" + name;
    Element ins = (Element)request(buildDmsQuery(scope, null, null)).
                    getElementsByTagName("ias-instance").item(0);
    return (ins == null) ? null : new IasInstance(ins, this);
  }

  static void addParam(StringBuffer sb, String name, String value) {
    if (value == null) {
      return;
    }
    sb.append(sb.indexOf("?") < 0 ? '?' : '&');
    sb.append(name).append('=').append(value);
  }

  /**
   * A 400 answer carries the server's one-line reason; any other answer but 200 is unreadable.
   */
  Document request(String query) throws OpticBadConnectException,
                                        OpticBadRequestException,
                                        OpticBadResponseException {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection)new URL("http://" + host + ":" + port + "/" + query).
               openConnection();
      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream(),
                                                                     "UTF-8"));
        String reason = in.readLine();
        in.close();
        throw new OpticBadRequestException(reason);
      }
      if (code != HttpURLConnection.HTTP_OK) {
        throw new OpticBadResponseException("opmn answered " + code + " to " + query);
      }
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().
               parse(conn.getInputStream());
    } catch (IOException e) {
      throw new OpticBadConnectException("Cannot talk to opmn on host \"" + host +
                                         "\", port \"" + port + "\": " + e.getMessage(), e);
    } catch (SAXException e) {
      throw new OpticBadResponseException("Cannot read the answer of opmn to " + query, e);
    } catch (ParserConfigurationException e) {
      throw new OpticBadResponseException("Cannot read the answer of opmn to " + query, e);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
