/*
 * Unchecked exception that pairs its message with an integer status code, read through a getter.
 */
package cloud.mellevel.exception;

import lombok.Getter;

@Getter
public class CustomException extends RuntimeException {
    private final int statusCode;

    public CustomException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
