package cloud.mellevel.reqres;

import cloud.mellevel.exception.MessageError;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Utility class for creating HTTP JSON responses in AWS Lambda functions.
 * <p>
 * This class provides helper methods for building standardized
 * {@link APIGatewayProxyResponseEvent} objects with predefined status codes
 * and a JSON content type header.
 *
 * <p>
 * Example usage:
 *
 * <pre>{@code
 * return BodyResponse.ok(new MyResponse("success"));
 * }</pre>
 */
public class BodyResponse<T> extends APIGatewayProxyResponseEvent {

  /**
   * Public header name, also used as the key in getCorsHeaders.
   */
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String APPLICATIONJSON = "application/json";

  /**
   * Provides the default HTTP headers (JSON content type).
   *
   * @return A map of headers.
   */
  public static Map<String, String> getCorsHeaders() {
    // Builds a new mutable map on every call, so headers added to one response are never shared
    // with another. It holds only the content type; RequestRouter.route adds the CORS headers
    // after the response exists.
    Map<String, String> headers = new HashMap<>();
    headers.put(CONTENT_TYPE, APPLICATIONJSON);
    return headers;
  }

  /**
   * Builds a HTTP 500 Internal Server Error response with a custom error
   * message.
   *
   * @param errorMessage The error message to include in the response body.
   * @return A JSON response with a 500 status code.
   */
  @SneakyThrows
  public static <T> BodyResponse<T> internalExceptionBody(String errorMessage) {
    // T is only nominal: nothing of type T is stored, and the body is always a String.
    BodyResponse<T> response = new BodyResponse<>();
    response.withStatusCode(500)
        .withBody(new ObjectMapper().writeValueAsString(MessageError.builder().message(errorMessage).build()))
        .withHeaders(getCorsHeaders());
    return response;
  }

  /**
   * Builds a HTTP 200 OK response.
   *
   * @param body The response object to include in the response body.
   * @return A JSON response with a 200 status code.
   */
  @SneakyThrows
  public static <T> BodyResponse<T> ok(T body) {
    BodyResponse<T> response = new BodyResponse<>();
    response.withStatusCode(200)
        .withBody(body instanceof String ? (String) body : new ObjectMapper().writeValueAsString(body))
        .withHeaders(getCorsHeaders());
    return response;
  }

  /**
   * Builds a HTTP 204 No Content response.
   *
   * @return A JSON response with a 204 status code.
   */
  public static BodyResponse<Void> noContent() {
    BodyResponse<Void> response = new BodyResponse<>();
    // A 204 carries no body, so only the status and the content-type header are set.
    response.withStatusCode(204)
        .withHeaders(getCorsHeaders());
    return response;
  }

  /**
   * Builds a HTTP 201 Created response.
   *
   * @param body The response object to include in the response body.
   * @return A JSON response with a 201 status code.
   */
  @SneakyThrows
  public static <T> BodyResponse<T> created(T body) {
    BodyResponse<T> response = new BodyResponse<>();
    response.withStatusCode(201)
        .withBody(body instanceof String ? (String) body : new ObjectMapper().writeValueAsString(body))
        .withHeaders(getCorsHeaders());
    return response;
  }

  /**
   * Builds a HTTP 202 Accepted response.
   *
   * @param body The response object to include in the response body.
   * @return A JSON response with a 202 status code.
   */
  @SneakyThrows
  public static <T> BodyResponse<T> accepted(T body) {
    BodyResponse<T> response = new BodyResponse<>();
    response.withStatusCode(202)
        .withBody(body instanceof String ? (String) body : new ObjectMapper().writeValueAsString(body))
        .withHeaders(getCorsHeaders());
    return response;
  }

  /**
   * Builds a HTTP 201 Created response without a specific body.
   *
   * @return A JSON response with a 201 status code and no body.
   */
  public static BodyResponse<Void> created() {
    BodyResponse<Void> response = new BodyResponse<>();
    response.withStatusCode(201)
        .withHeaders(getCorsHeaders());
    return response;
  }

  /**
   * Sets headers for the response.
   *
   * @param headers A map of headers.
   * @return The updated {@link BodyResponse} object.
   */
  @Override
  public BodyResponse<T> withHeaders(Map<String, String> headers) {
    // These overrides return this as BodyResponse<T>, so chained calls keep the subtype instead of
    // dropping to the parent type.
    super.withHeaders(headers);
    return this;
  }

  /**
   * Sets a body for the response.
   *
   * @param body The response body.
   * @return The updated {@link BodyResponse} object.
   */
  @Override
  public BodyResponse<T> withBody(String body) {
    super.withBody(body);
    return this;
  }

  /**
   * Sets a status code for the response.
   *
   * @param statusCode The HTTP status code.
   * @return The updated {@link BodyResponse} object.
   */
  @Override
  public BodyResponse<T> withStatusCode(Integer statusCode) {
    super.withStatusCode(statusCode);
    return this;
  }
}
