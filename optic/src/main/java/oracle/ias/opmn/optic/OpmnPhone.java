/*
 * Parses <oraHome>/opmn/conf/opmn.xml and reads the named attribute of the first port under the
 * first notification-server as the port; the host is fixed. Any failure becomes
 * OpticBadXMLConfigException, so a constructed instance always holds a parsed port.
 */
package oracle.ias.opmn.optic;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Where the local opmn server listens: always localhost, at the port that the notification-server
 * element of <oraHome>/opmn/conf/opmn.xml gives under the asked name.
 */
public class OpmnPhone {

  private String host = "localhost";
  private int port = 0;

  public OpmnPhone(String portName, String oraHome) throws OpticBadXMLConfigException {
    String sep = File.separator;
    String opmnFile = oraHome + sep + "opmn" + sep + "conf" + sep + "opmn.xml";
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().
                       parse(new File(opmnFile));
      Element ons = (Element)doc.getElementsByTagName("notification-server").item(0);
      Element portElem = (Element)ons.getElementsByTagName("port").item(0);
      // A missing attribute reads as "", and parseInt throws on it; a missing element gives a null
      // and throws too. Either way the catch below turns it into a config error.
      port = Integer.parseInt(portElem.getAttribute(portName));
    } catch (Exception e) {
      throw new OpticBadXMLConfigException("Cannot read the " + portName + " port of opmn from " +
                                           opmnFile, e);
    }
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
