package oracle.ias.opmn.optic;

/**
 * Thrown when opmn's answer could not be read.
 */
public class OpticBadResponseException extends OpticException {

  public OpticBadResponseException(String message) {
    super(message);
  }

  public OpticBadResponseException(String message, Exception base) {
    super(message, base);
  }
}
