/*
 * Turns an exception raised while checking a token into an API Gateway response. Expired tokens
 * and other JWT failures become 401 JSON messages, and anything else goes to the shared
 * internal-error body.
 */
package cloud.mellevel.validator.impl;

import cloud.mellevel.reqres.BodyResponse;
import cloud.mellevel.validator.ValidatorJwtException;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import java.util.Map;

public class ValidatorJwtExceptionImpl implements ValidatorJwtException {

    @Override
    public APIGatewayProxyResponseEvent validate(Exception e) {
        // ExpiredJwtException is a subclass of JwtException, so it must be tested first, or every
        // expiry would be reported as an unauthorized token.
        if (e instanceof ExpiredJwtException) {
            return unauthorized("Token expired.");
        }
        if (e instanceof JwtException) {
            return unauthorized("Unauthorized token.");
        }
        return BodyResponse.internalExceptionBody(e.getMessage());
    }

    private APIGatewayProxyResponseEvent unauthorized(String message) {
        return new APIGatewayProxyResponseEvent()
                .withStatusCode(401)
                .withBody("{\"message\": \"" + message + "\"}")
                .withHeaders(Map.of("Content-Type", "application/json"));
    }
}
