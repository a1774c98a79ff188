// Stand-in for the platform class: the code of an error.
package kd.bos.exception;

public class ErrorCode {

    private final String code;

    public ErrorCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
