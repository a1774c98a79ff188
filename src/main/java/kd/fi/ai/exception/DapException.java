package kd.fi.ai.exception;

/**
 * A failure of voucher building, with the stack text of its cause when there is one.
 */
public class DapException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String exceptionstack;

    public DapException(String message) {
        super(message);
    }

    public DapException(String message, Throwable cause) {
        super(message, cause);
    }

    public DapException(Throwable cause) {
        super(cause);
    }

    public void setExceptionstack(String exceptionstack) {
        this.exceptionstack = exceptionstack;
    }
}
