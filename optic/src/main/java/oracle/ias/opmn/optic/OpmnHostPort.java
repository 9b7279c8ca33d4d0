package oracle.ias.opmn.optic;

/**
 * Names the ports of opmn.xml's notification-server element,
 * <port local=".." remote=".." request=".."/>.
 */
public class OpmnHostPort {

  /** The port that answers status and control requests. */
  public static final String REQUEST = "request";
}
