/*
 * Unchecked exception carrying a message and the cause it wraps.
 */
package cloud.mellevel.exception;

public class AnnotationException extends RuntimeException {
    public AnnotationException(String message, Throwable cause) {
        super(message, cause);
    }
}
