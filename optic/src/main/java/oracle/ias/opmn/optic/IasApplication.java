package oracle.ias.opmn.optic;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An application that a process runs, from <application name state> with its <attribute name
 * value/> and <list name><item>..</item></list> children. Its parent is the process.
 */
public class IasApplication extends OpmnEntity {

  private String state;
  private Map attributes = new HashMap();
  private Map lists = new HashMap();

  IasApplication(Element e, OpmnProcess parent) {
    super(e.getAttribute("name"), parent);
    state = value(e, "state");
    NodeList nl = e.getElementsByTagName("attribute");
    for (int i = 0; i < nl.getLength(); i++) {
      Element attr = (Element)nl.item(i);
      attributes.put(attr.getAttribute("name"), attr.getAttribute("value"));
    }
    nl = e.getElementsByTagName("list");
    for (int i = 0; i < nl.getLength(); i++) {
      Element list = (Element)nl.item(i);
      NodeList items = list.getElementsByTagName("item");
      String[] values = new String[items.getLength()];
      for (int k = 0; k < values.length; k++) {
        values[k] = items.item(k).getTextContent();
      }
      lists.put(list.getAttribute("name"), values);
    }
  }

  public String getState() {
    return state;
  }

  /**
   * Attribute name to value.
   */
  public Map getAttributes() {
    return attributes;
  }

  /**
   * List name to its items, a String[].
   */
  public Map getLists() {
    return lists;
  }
}
