/*
 * Checked exception base that keeps a wrapped exception in its own field, read through
 * getBaseException; the standard getCause stays unset.
 */
package oracle.ias.opmn.config.exception;

public class OpmnCommonNodeException extends Exception {
   
    public OpmnCommonNodeException(String message) {
        super(message);
    }
    
    public OpmnCommonNodeException(String message, Exception base) {
        super(message);
        this.base = base;
    }
  
    public Exception getBaseException() {
        return base;
    }
    
    /**
     * Null when the message-only constructor was used.
     */
    private Exception base = null;
}
