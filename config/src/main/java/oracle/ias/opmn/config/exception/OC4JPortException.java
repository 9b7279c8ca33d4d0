/*
 * Another OpmnCommonNodeException subtype whose constructors pass the message and any base
 * exception straight up.
 */
package oracle.ias.opmn.config.exception;

public class OC4JPortException extends OpmnCommonNodeException {

    public OC4JPortException(String message) {
        super(message);
    }

    public OC4JPortException(String message, Exception base) {
        super(message, base);
    }
}
