/*
 * Unchecked exception that tells the validator to skip the insight check, with the reason as its
 * message.
 */
package kd.bos.ext.data.idi.exception;

/**
 * 不进行数据洞察校验
 */
public class NoControlException extends RuntimeException {

    public NoControlException(String message) {
        super(message);
    }
}
