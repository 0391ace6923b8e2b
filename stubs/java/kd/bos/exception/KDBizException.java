package kd.bos.exception;

/**
 * Host stand-in: a business error with a message for the user.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
