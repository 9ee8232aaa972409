/*
 * Drives ExampleHandler end to end with hand-built API Gateway proxy events and checks status
 * codes, bodies and headers. The helpers build an event, pass it to a fresh handler with a null
 * Lambda context, and log in to get a token for the protected routes. All tests share
 * UserController's static user map, so changes made by one test persist into later tests in the
 * same JVM.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.mellevel.Handler;
import cloud.mellevel.config.ConfigLoader;
import cloud.mellevel.reqres.RequestRouter;
import cloud.mellevel.util.JwtUtil;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExampleHandlerTest {

    /**
     * The Bearer header is added, under a lowercase name, only when a token is given, so a null
     * token tests the missing-header path.
     */
    static APIGatewayProxyRequestEvent event(String method, String path, String token, String body) {
        Map<String, String> headers = new HashMap<>();
        if (token != null) {
            headers.put("authorization", "Bearer " + token);
        }
        return new APIGatewayProxyRequestEvent().withHttpMethod(method).withPath(path).withHeaders(headers).withBody(body);
    }

    static APIGatewayProxyResponseEvent call(String method, String path, String token, String body) {
        return new ExampleHandler().handleRequest(event(method, path, token, body), null);
    }

    /**
     * Fails the calling test unless login answers 200. The regex expects no space after the colon,
     * e.g. {"token":"aaa.bbb.ccc"} gives aaa.bbb.ccc.
     */
    static String login(String username) {
        APIGatewayProxyResponseEvent response = call("POST", "/auth/login", null, "{\"username\": \"" + username + "\"}");
        assertEquals(200, response.getStatusCode());
        return response.getBody().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }

    @Test
    void tokenFromLoginOpensTheUsersAndNamesItsUser() {
        String token = login("dave");
        APIGatewayProxyResponseEvent users = call("GET", "/users", token, null);
        assertEquals(200, users.getStatusCode());
        assertTrue(users.getBody().contains("\"name\":\"alice\""));
        assertEquals("{\"username\":\"dave\"}", call("GET", "/users/me", token, null).getBody());
        // Replaces the whole header map, so only a capitalized Authorization header is sent and
        // its name must match regardless of case.
        APIGatewayProxyRequestEvent capitalized = event("GET", "/users/me", null, null).withHeaders(Map.of("Authorization", "Bearer " + token));
        assertEquals("{\"username\":\"dave\"}", new ExampleHandler().handleRequest(capitalized, null).getBody());
    }

    @Test
    void rejectedTokensGive401() {
        APIGatewayProxyResponseEvent none = call("GET", "/users", null, null);
        assertEquals(401, none.getStatusCode());
        assertEquals("{\"message\": \"Token cannot be empty.\"}", none.getBody());

        String[] alice = JwtUtil.generateToken("alice").split("\\.");
        // Puts another user's payload between alice's header and signature, so the signature fails
        // and the 401 reports an unauthorized token, not expiry.
        String tampered = alice[0] + "." + JwtUtil.generateToken("mallory").split("\\.")[1] + "." + alice[2];
        assertEquals("{\"message\": \"Unauthorized token.\"}", call("GET", "/users", tampered, null).getBody());

        // Signed with JwtUtil's key but expired one second ago, so only the expiry check fails.
        String expired = Jwts.builder().subject("alice").expiration(new Date(System.currentTimeMillis() - 1000))
                .signWith(Keys.hmacShaKeyFor(ConfigLoader.getSecretKey().getBytes(StandardCharsets.UTF_8))).compact();
        APIGatewayProxyResponseEvent response = call("GET", "/users", expired, null);
        assertEquals(401, response.getStatusCode());
        assertEquals("{\"message\": \"Token expired.\"}", response.getBody());
    }

    @Test
    void createdUserIsFoundBySearch() {
        String token = login("alice");
        // The new id is the highest key plus one, e.g. 3 while users 1 and 2 exist, so the
        // expected search result is built from the create response.
        APIGatewayProxyResponseEvent created = call("POST", "/users", token, "{\"name\": \"erin\"}");
        assertEquals(201, created.getStatusCode());
        APIGatewayProxyRequestEvent search = event("GET", "/users/search", token, null).withQueryStringParameters(Map.of("name", "erin"));
        assertEquals("[" + created.getBody() + "]", new ExampleHandler().handleRequest(search, null).getBody());
    }

    @Test
    void errorAnswers() {
        // AuthController's own CustomException comes back under an error key, unlike the message
        // key of the framework errors below.
        APIGatewayProxyResponseEvent blank = call("POST", "/auth/login", null, "{\"username\": \" \"}");
        assertEquals(400, blank.getStatusCode());
        assertEquals("{\"error\": \"Username cannot be blank.\"}", blank.getBody());

        String token = login("alice");
        APIGatewayProxyResponseEvent search = call("GET", "/users/search", token, null);
        assertEquals(500, search.getStatusCode());
        assertEquals("{\"message\":\"Required query parameter 'name' is missing.\"}", search.getBody());
        assertEquals("{\"message\":\"Request body cannot be empty.\"}", call("POST", "/users", token, null).getBody());
        assertEquals("{\"message\":\"Request body could not be parsed.\"}", call("POST", "/users", token, "{\"name\": ").getBody());
        // Path-variable routes need resource and pathParameters set by hand, as API Gateway would
        // supply them; 'abc' cannot become the Integer id.
        APIGatewayProxyRequestEvent notNumber = event("GET", "/users/abc", token, null).withResource("/users/{id}").withPathParameters(Map.of("id", "abc"));
        assertEquals("{\"message\":\"Value 'abc' is not a valid integer.\"}", new ExampleHandler().handleRequest(notNumber, null).getBody());

        // An unknown controller name must not break routing; finally restores the shared list for
        // later tests.
        ConfigLoader.getControllers().add("example.NoSuchController");
        try {
            assertEquals(200, call("GET", "/users", token, null).getStatusCode());
        } finally {
            ConfigLoader.getControllers().remove("example.NoSuchController");
        }
    }

    @Test
    void pathVariableRoutes() {
        String token = login("alice");
        APIGatewayProxyRequestEvent get = event("GET", "/users/1", token, null).withResource("/users/{id}").withPathParameters(Map.of("id", "1"));
        assertEquals("{\"id\":1,\"name\":\"alice\"}", new ExampleHandler().handleRequest(get, null).getBody());

        // PATCH, DELETE and the last GET reuse this event, because each with-method sets a field
        // on the same object and returns it, which keeps the token, resource and id.
        APIGatewayProxyRequestEvent put = event("PUT", "/users/2", token, "{\"name\": \"robert\"}").withResource("/users/{id}").withPathParameters(Map.of("id", "2"));
        assertEquals("{\"id\":2,\"name\":\"robert\"}", new ExampleHandler().handleRequest(put, null).getBody());
        APIGatewayProxyResponseEvent patched = new ExampleHandler().handleRequest(put.withHttpMethod("PATCH").withBody("{\"name\": \"bobby\"}"), null);
        assertEquals(202, patched.getStatusCode());
        assertEquals("{\"id\":2,\"name\":\"bobby\"}", patched.getBody());

        // After DELETE gives 204, a GET on the same id must return the controller's 404 body.
        assertEquals(204, new ExampleHandler().handleRequest(put.withHttpMethod("DELETE").withBody(null), null).getStatusCode());
        APIGatewayProxyResponseEvent gone = new ExampleHandler().handleRequest(put.withHttpMethod("GET"), null);
        assertEquals(404, gone.getStatusCode());
        assertEquals("{\"error\": \"User 2 not found.\"}", gone.getBody());
    }

    @Test
    void routingAndCors() {
        String token = login("alice");
        // Each of these, including OPTIONS on the login path, is expected to find no route.
        assertEquals(404, call("GET", "/nowhere", token, null).getStatusCode());
        assertEquals(404, call("GET", "/users/api", token, null).getStatusCode());
        assertEquals(404, call("POST", "/auth/apikey", null, null).getStatusCode());
        assertEquals(404, call("OPTIONS", "/auth/login", null, null).getStatusCode());
        // The /api prefix is expected to still reach UserController, whose response carries its
        // EnableCors origin.
        APIGatewayProxyResponseEvent users = call("GET", "/api/users", token, null);
        assertEquals(200, users.getStatusCode());
        assertEquals("https://example.com", users.getHeaders().get("Access-Control-Allow-Origin"));

        // AuthController has no EnableCors, so routing to it is expected to fall back to the '*'
        // origin set by the test CorsConfig.
        APIGatewayProxyResponseEvent auth = RequestRouter.route(event("POST", "/auth/login", null, "{\"username\": \"alice\"}"),
                new Class<?>[] {AuthController.class});
        assertEquals("*", auth.getHeaders().get("Access-Control-Allow-Origin"));
    }

    @Test
    void plainHandlerNeedsNoToken() {
        // A plain Handler without EnableJwt is expected to serve /users with no token.
        assertEquals(200, new Handler().handleRequest(event("GET", "/users", null, null), null).getStatusCode());
    }
}
