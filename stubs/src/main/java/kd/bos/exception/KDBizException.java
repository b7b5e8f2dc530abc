// Stand-in for the platform: a business exception carrying its error code's message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
