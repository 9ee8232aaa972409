/*
 * Immutable holder for a single message string, built through a Lombok builder.
 */
package cloud.mellevel.exception;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class MessageError {
    private final String message;
}
