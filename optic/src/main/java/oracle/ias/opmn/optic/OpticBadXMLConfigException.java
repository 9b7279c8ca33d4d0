package oracle.ias.opmn.optic;

/**
 * Thrown when opmn.xml is missing or does not give what was asked of it.
 */
public class OpticBadXMLConfigException extends OpticException {

  public OpticBadXMLConfigException(String message) {
    super(message);
  }

  public OpticBadXMLConfigException(String message, Exception base) {
    super(message, base);
  }
}
