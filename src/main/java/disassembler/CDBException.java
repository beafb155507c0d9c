/*
 * Unchecked exception with a message that skips capturing a stack trace.
 */
package disassembler;

public class CDBException extends RuntimeException {

    public CDBException(String message) {
        super(message);
    }
    
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
    
}
