/*
 * OpmnCommonNodeException subtype that passes its message and optional base exception to the
 * parent unchanged.
 */
package oracle.ias.opmn.config.exception;

public class ONSPortException extends OpmnCommonNodeException {

    public ONSPortException(String message) {
        super(message);
    }

    public ONSPortException(String message, Exception base) {
        super(message, base);
    }
}
