/*
 * Subtype of OpmnCommonNodeException with the same two constructors, so callers can catch it
 * separately.
 */
package oracle.ias.opmn.config.exception;

public class OC4JInstanceException extends OpmnCommonNodeException {

    public OC4JInstanceException(String message) {
        super(message);
    }

    public OC4JInstanceException(String message, Exception base) {
        super(message, base);
    }
}
