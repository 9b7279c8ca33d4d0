package oracle.ias.opmn.optic;

import org.w3c.dom.Element;

/**
 * An ias-instance as the server reports it, bound to the query that found it so that it can be
 * sent requests.
 */
public class IasInstance extends OpmnEntity {

  private OpmnQuery query;

  IasInstance(Element e, OpmnQuery query) {
    super(e.getAttribute("id"), null);
    this.query = query;
  }

  /**
   * Asks the server to start the processes of this instance: those of one ias-component, or all of
   * them when component is null.
   */
  public void start(String component) throws OpticBadConnectException,
                                             OpticBadRequestException,
                                             OpticBadResponseException {
    StringBuffer sb = new StringBuffer("start");
    OpmnQuery.addParam(sb, "scope", "instance:" + getName());
    OpmnQuery.addParam(sb, "ias-component", component);
    query.request(sb.toString());
  }
}
