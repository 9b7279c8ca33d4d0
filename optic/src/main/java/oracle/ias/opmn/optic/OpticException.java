package oracle.ias.opmn.optic;

public class OpticException extends Exception {

  public OpticException(String message) {
    super(message);
  }

  /**
   * The base exception is kept in a field and not passed as the Throwable cause; read it with
   * getBaseException().
   */
  public OpticException(String message, Exception base) {
    super(message);
    this.base = base;
  }

  public Exception getBaseException() {
    return base;
  }

  private Exception base = null;
}
