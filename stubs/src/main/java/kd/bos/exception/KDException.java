// Stand-in for the platform class: an error with its code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode code, String message, Throwable cause) {
        super(code + ": " + message, cause);
    }
}
