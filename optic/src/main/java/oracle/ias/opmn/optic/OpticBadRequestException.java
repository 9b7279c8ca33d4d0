package oracle.ias.opmn.optic;

/**
 * Thrown when opmn refused the request; the message is the server's own.
 */
public class OpticBadRequestException extends OpticException {

  public OpticBadRequestException(String message) {
    super(message);
  }

  public OpticBadRequestException(String message, Exception base) {
    super(message, base);
  }
}
