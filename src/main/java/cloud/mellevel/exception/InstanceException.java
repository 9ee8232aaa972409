/*
 * Unchecked exception carrying a message and the cause it wraps.
 */
package cloud.mellevel.exception;

public class InstanceException extends RuntimeException {
    public InstanceException(String message, Throwable cause) {
        super(message, cause);
    }
}
