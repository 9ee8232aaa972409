/*
 * Example CRUD controller over an in-memory TreeMap of users keyed by id, seeded with alice as 1
 * and bob as 2. The sorted keys give list its ascending order and give create its highest id
 * through lastKey. get, replace, update and delete all go through find, which turns an unknown id
 * into a 404 CustomException. Results are wrapped as ok, created, accepted or noContent responses.
 */
package example;

import cloud.mellevel.annotation.Body;
import cloud.mellevel.annotation.Controller;
import cloud.mellevel.annotation.Delete;
import cloud.mellevel.annotation.EnableCors;
import cloud.mellevel.annotation.Get;
import cloud.mellevel.annotation.Param;
import cloud.mellevel.annotation.Patch;
import cloud.mellevel.annotation.Path;
import cloud.mellevel.annotation.Post;
import cloud.mellevel.annotation.Put;
import cloud.mellevel.exception.CustomException;
import cloud.mellevel.reqres.BodyResponse;
import cloud.mellevel.util.JwtUtil;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Controller("/users")
@EnableCors("https://example.com")
public class UserController {

    public record User(Integer id, String name) {}

    // Static, since a controller is created anew for each request
    private static final TreeMap<Integer, User> USERS = new TreeMap<>(Map.of(1, new User(1, "alice"), 2, new User(2, "bob")));

    @Get("")
    public BodyResponse<List<User>> list() {
        return BodyResponse.ok(List.copyOf(USERS.values()));
    }

    @Get("/search")
    public BodyResponse<List<User>> search(@Param String name) {
        // Exact, case-sensitive match on name; no match gives an empty list.
        return BodyResponse.ok(USERS.values().stream().filter(user -> user.name().equals(name)).toList());
    }

    @Get("/me")
    public BodyResponse<Map<String, String>> me(APIGatewayProxyRequestEvent request) {
        // Takes the first header named authorization in any case and drops the 7-character "Bearer
        // " prefix. A missing header throws NoSuchElementException from orElseThrow.
        String jwt = request.getHeaders().entrySet().stream()
                .filter(header -> header.getKey().equalsIgnoreCase("authorization"))
                .map(Map.Entry::getValue).findFirst().orElseThrow().substring(7);
        return BodyResponse.ok(Map.of("username", JwtUtil.extractUsername(jwt)));
    }

    @Get("/{id}")
    public BodyResponse<User> get(@Path Integer id) {
        return BodyResponse.ok(find(id));
    }

    @Post("")
    public BodyResponse<User> create(@Body User user) {
        // The new id is one past the highest key, e.g. 3 with keys 1 and 2, or 1 for an empty map.
        // Any id sent in the body is ignored.
        User created = new User(USERS.isEmpty() ? 1 : USERS.lastKey() + 1, user.name());
        USERS.put(created.id(), created);
        return BodyResponse.created(created);
    }

    @Put("/{id}")
    public BodyResponse<User> replace(@Path Integer id, @Body User user) {
        return BodyResponse.ok(save(id, user));
    }

    @Patch("/{id}")
    public BodyResponse<User> update(@Path Integer id, @Body User user) {
        return BodyResponse.accepted(save(id, user));
    }

    @Delete("/{id}")
    public BodyResponse<Void> delete(@Path Integer id) {
        USERS.remove(find(id).id());
        return BodyResponse.noContent();
    }

    private User save(Integer id, User user) {
        // find runs first, so an unknown id throws a 404 before anything is stored, and save never
        // adds a new id.
        User saved = new User(find(id).id(), user.name());
        USERS.put(id, saved);
        return saved;
    }

    private User find(Integer id) {
        User user = USERS.get(id);
        if (user == null) {
            throw new CustomException(404, "User " + id + " not found.");
        }
        return user;
    }
}
