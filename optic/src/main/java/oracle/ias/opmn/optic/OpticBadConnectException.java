package oracle.ias.opmn.optic;

/**
 * Thrown when the connection to opmn failed; the base exception is the IOException.
 */
public class OpticBadConnectException extends OpticException {

  public OpticBadConnectException(String message) {
    super(message);
  }

  public OpticBadConnectException(String message, Exception base) {
    super(message, base);
  }
}
