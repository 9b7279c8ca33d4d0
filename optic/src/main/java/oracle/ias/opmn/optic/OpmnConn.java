package oracle.ias.opmn.optic;

import org.w3c.dom.Element;

/**
 * One port a process listens on, from <port protocol=".." port=".."/>.
 */
public class OpmnConn {

  private String protocol;
  private String port;

  OpmnConn(Element e) {
    protocol = OpmnEntity.value(e, "protocol");
    port = OpmnEntity.value(e, "port");
  }

  public String getProtocol() {
    return protocol;
  }

  public String getPort() {
    return port;
  }
}
