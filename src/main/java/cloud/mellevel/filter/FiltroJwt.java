/*
 * Checks the bearer token on a request.
 */
package cloud.mellevel.filter;

import cloud.mellevel.util.JwtUtil;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;

import java.util.Map;
import java.util.Objects;

public class FiltroJwt {
    public static APIGatewayProxyResponseEvent process(APIGatewayProxyRequestEvent request) {
        // Header names are matched case-insensitively, and the first matching entry wins.
        String authorizationHeader = request.getHeaders().entrySet().stream()
                .filter(header -> header.getKey().equalsIgnoreCase("authorization"))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        String jwt = null;
        String username = null;
        if (authorizationHeader != null && authorizationHeader.startsWith("Bearer ")) {
            // Strips the 7-character "Bearer " prefix, so "Bearer abc" gives "abc" and "Bearer "
            // gives "".
            jwt = authorizationHeader.substring(7);
            // The username is extracted before the empty check, so any exception from JwtUtil goes
            // up to the caller.
            username = JwtUtil.extractUsername(jwt);
        }
        // A missing header, a header without the Bearer prefix, or an empty token all end here
        // with a 401.
        if (Objects.isNull(jwt) || jwt.isEmpty()) {
            return new APIGatewayProxyResponseEvent()
                    .withStatusCode(401)
                    .withBody("{\"message\": \"Token cannot be empty.\"}")
                    .withHeaders(Map.of("Content-Type", "application/json"));
        }
        // Checks the token against the username taken from it; a failed check returns a separate
        // 401 message.
        if (!JwtUtil.validateToken(jwt, username)) {
            return new APIGatewayProxyResponseEvent()
                    .withStatusCode(401)
                    .withBody("{\"message\": \"Unauthorized token.\"}")
                    .withHeaders(Map.of("Content-Type", "application/json"));
        }

        // null tells Handler that the token passed and routing should continue.
        return null;
    }
}
