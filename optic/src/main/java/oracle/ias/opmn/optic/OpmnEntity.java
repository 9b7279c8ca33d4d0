package oracle.ias.opmn.optic;

import org.w3c.dom.Element;

/**
 * Something opmn reports on: an instance, a process or an application, with the entity that holds
 * it (null for an instance).
 */
public class OpmnEntity {

  private String name;
  private OpmnEntity parent;

  OpmnEntity(String name, OpmnEntity parent) {
    this.name = name;
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public OpmnEntity getParent() {
    return parent;
  }

  /**
   * An attribute that the server did not give, or gave empty, reads "N/A".
   */
  static String value(Element e, String attr) {
    String v = e.getAttribute(attr);
    return (v.length() == 0) ? "N/A" : v;
  }
}
