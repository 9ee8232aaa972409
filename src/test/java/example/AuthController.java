/*
 * Example controller whose POST /auth/login reads a username from the JSON body and answers with a
 * map holding a JWT issued for that name.
 */
package example;

import cloud.mellevel.annotation.Body;
import cloud.mellevel.annotation.Controller;
import cloud.mellevel.annotation.Post;
import cloud.mellevel.exception.CustomException;
import cloud.mellevel.reqres.BodyResponse;
import cloud.mellevel.util.JwtUtil;

import java.util.Map;

@Controller("/auth")
public class AuthController {

    public record Credentials(String username) {}

    @Post("/login")
    public BodyResponse<Map<String, String>> login(@Body Credentials credentials) {
        // A null or whitespace-only name throws a 400 CustomException before any token is issued.
        if (credentials.username() == null || credentials.username().isBlank()) {
            throw new CustomException(400, "Username cannot be blank.");
        }
        return BodyResponse.ok(Map.of("token", JwtUtil.generateToken(credentials.username())));
    }
}
