/*
 * Dispatches an API Gateway proxy request to a reflectively invoked controller method and returns
 * its response event. route calls invokeMatchingControllerMethod, which strips the stage or
 * custom-domain prefix with getRequestPath and scans the controller classes for a method whose
 * verb annotation, joined to the class base path, equals the request path or resource template.
 * invokeMethod then resolves each parameter from the request, the body, the query string or the
 * path parameters. A resolution failure comes back as a BodyResponse and is returned instead of
 * calling the handler. Exceptions thrown by the handler become JSON error bodies, and CORS headers
 * are added to whatever response results.
 */
package cloud.mellevel.reqres;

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
import cloud.mellevel.config.ConfigLoader;
import cloud.mellevel.config.WebConfig;
import cloud.mellevel.exception.AnnotationException;
import cloud.mellevel.exception.CustomException;
import cloud.mellevel.exception.InstanceException;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Routes API Gateway requests to the appropriate controller method
 * based on annotations and HTTP method.
 */
public class RequestRouter {

  /**
   * Keyed by the uppercased HTTP verb; each function returns that verb's annotation path for a
   * method, or null when the method does not carry that annotation.
   */
  private static final Map<String, Function<Method, String>> METHOD_MAP = new HashMap<>();

  static {
    METHOD_MAP.put("GET", method -> getAnnotationValue(method, Get.class));
    METHOD_MAP.put("POST", method -> getAnnotationValue(method, Post.class));
    METHOD_MAP.put("PUT", method -> getAnnotationValue(method, Put.class));
    METHOD_MAP.put("DELETE", method -> getAnnotationValue(method, Delete.class));
    METHOD_MAP.put("PATCH", method -> getAnnotationValue(method, Patch.class));
  }

  /**
   * value() is looked up by name on the annotation instance, so each verb annotation is expected
   * to declare a String value(). Any reflection failure is rethrown as AnnotationException.
   */
  private static String getAnnotationValue(Method method, Class<? extends Annotation> annotationClass) {
    Annotation annotation = method.getAnnotation(annotationClass);
    if (annotation != null) {
      try {
        return (String) annotation.getClass().getMethod("value").invoke(annotation);
      } catch (Exception e) {
        throw new AnnotationException("Failed to invoke value method on annotation", e);
      }
    }
    return null;
  }

  /**
   * Routes the incoming API Gateway request to the appropriate controller method.
   *
   * @param request     The API Gateway request event.
   * @param controllers An array of classes annotated with {@link Controller}.
   * @return The API Gateway response event.
   */
  public static APIGatewayProxyResponseEvent route(APIGatewayProxyRequestEvent request, Class<?>[] controllers) {
    APIGatewayProxyResponseEvent response = invokeMatchingControllerMethod(controllers, request.getHttpMethod(),
        request);

    // Runs before the @EnableCors loop, so the headers put below overwrite any same-named ones set
    // here. The loop checks every controller passed in, not only the one that matched.
    WebConfig globalCors = new WebConfig();
    globalCors.configureCors(response);

    // Only the first controller annotated with @EnableCors is applied
    for (Class<?> controllerClass : controllers) {
      if (!controllerClass.isAnnotationPresent(EnableCors.class)) {
        continue;
      }
      EnableCors cors = controllerClass.getAnnotation(EnableCors.class);
      String allowedOriginsHeader = cors.value();

      response.getHeaders().put("Access-Control-Allow-Origin", allowedOriginsHeader);
      response.getHeaders().put("Access-Control-Allow-Methods", "*");
      break;
    }
    return response;
  }

  /**
   * Takes the custom-domain path, or the stage when none is set, off the start of the request path.
   *
   * @param request The API Gateway request event.
   * @return The path that routes and ignored endpoints are matched against.
   */
  public static String getRequestPath(APIGatewayProxyRequestEvent request) {
    // Example: a custom path "api" turns "/api/users" into "/users", while "/apiusers" is left
    // unchanged because the lookahead needs "/" or the end of the string. With no custom path,
    // stage "dev" turns "/dev/users/1" into "/users/1". Pattern.quote keeps regex characters in
    // the prefix literal.
    String customPath = ConfigLoader.getCustomDomainPath();
    if (customPath == null || customPath.isEmpty()) {
      customPath = request.getRequestContext().getStage();
    }
    return request.getPath().replaceFirst("^" + Pattern.quote(String.format("/%s", customPath)) + "(?=/|$)", "");
  }

  private static APIGatewayProxyResponseEvent invokeMatchingControllerMethod(Class<?>[] controllers, String httpMethod,
      APIGatewayProxyRequestEvent request) {
    String requestPath = getRequestPath(request);
    for (Class<?> controllerClass : controllers) {
      // Classes without @Controller are skipped. Each remaining class gets a fresh instance per
      // request from its no-arg constructor. A failing constructor throws InstanceException and
      // ends routing, even if a later class would have matched.
      var controllerAnnotation = controllerClass.getAnnotation(Controller.class);
      if (controllerAnnotation == null) {
        continue;
      }

      String basePath = controllerAnnotation.value();
      Object handlerInstance;
      try {
        handlerInstance = controllerClass.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new InstanceException("Failed to instantiate controller: " + controllerClass.getName(), e);
      }

      for (Method method : controllerClass.getDeclaredMethods()) {
        // A verb with no entry, such as OPTIONS, uses a function that returns null, so nothing
        // matches and a 404 follows. The resource check lets templates match: "/users" + "/{id}"
        // equals resource "/users/{id}" while the path is "/users/42". getDeclaredMethods has no
        // defined order, so when two methods match, which one runs is not determined.
        String annotationPath = METHOD_MAP.getOrDefault(httpMethod.toUpperCase(), m -> null).apply(method);
        if (annotationPath != null && ((basePath + annotationPath)
            .equals(requestPath)
            || (basePath + annotationPath).equals(request.getResource()))) {
          return invokeMethod(method, handlerInstance, request);
        }
      }
    }
    return notFoundResponse();
  }

  private static APIGatewayProxyResponseEvent invokeMethod(Method method, Object handlerInstance,
      APIGatewayProxyRequestEvent request) {
    // Allows private handler methods to be invoked.
    method.setAccessible(true);
    Class<?>[] parameterTypes = method.getParameterTypes();
    Object[] args = new Object[parameterTypes.length];
    // Absent query or path parameters become empty maps, so later lookups return null instead of
    // failing.
    Map<String, String> queryParams = getQueryParameters(request);
    Map<String, String> pathParams = getPathParameters(request);

    for (int i = 0; i < parameterTypes.length; i++) {
      args[i] = resolveArgument(parameterTypes[i], method, i, request, queryParams, pathParams);
      // Every resolver error path returns a BodyResponse with status 500, so finding one here ends
      // the call before the handler runs.
      if (args[i] instanceof BodyResponse<?> resolverError) {
        return resolverError;
      }
    }

    try {
      // The handler must return an APIGatewayProxyResponseEvent. Reflection wraps thrown
      // exceptions, so getCause is the handler's own exception. A CustomException keeps its status
      // code and message; anything else becomes a 500 response with the cause's text.
      return (APIGatewayProxyResponseEvent) method.invoke(handlerInstance, args);
    } catch (Exception e) {
      if (e.getCause() instanceof CustomException customException) {
        return createErrorResponse(customException.getStatusCode(), customException.getMessage());
      }
      return createErrorResponse(500, "Erro ao invocar método: " + e.getCause());
    }
  }

  private static APIGatewayProxyResponseEvent createErrorResponse(int statusCode, String message) {
    APIGatewayProxyResponseEvent response = new APIGatewayProxyResponseEvent();
    response.setStatusCode(statusCode);
    // String.valueOf turns a null message into "null". Escaping keeps quotes or newlines in the
    // message from breaking the hand-built JSON.
    String escapedMessage = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(message)));
    response.setBody("{\"error\": \"" + escapedMessage + "\"}");
    response.setHeaders(BodyResponse.getCorsHeaders());
    return response;
  }

  private static Map<String, String> getQueryParameters(APIGatewayProxyRequestEvent request) {
    return request.getQueryStringParameters() != null ? request.getQueryStringParameters() : Map.of();
  }

  private static Map<String, String> getPathParameters(APIGatewayProxyRequestEvent request) {
    return request.getPathParameters() != null ? request.getPathParameters() : Map.of();
  }

  private static Object resolveArgument(Class<?> parameterType, Method method, int paramIndex,
      APIGatewayProxyRequestEvent request, Map<String, String> queryParams, Map<String, String> pathParams) {
    // The raw event is passed for parameters of this type, whatever their annotations.
    if (parameterType.equals(APIGatewayProxyRequestEvent.class)) {
      return request;
    }

    // Only the first annotation on a parameter is checked, so the binding annotation must come
    // first. A parameter whose first annotation is none of these receives null.
    if (method.getParameterAnnotations()[paramIndex][0] instanceof Body) {
      return resolveRequestBody(request.getBody(), parameterType);
    }

    if (method.getParameterAnnotations()[paramIndex][0] instanceof Param param) {
      return resolveRequestParam(param, queryParams, parameterType, method, paramIndex);
    }

    if (method.getParameterAnnotations()[paramIndex][0] instanceof Path path) {
      return resolvePathVariable(path, pathParams, parameterType, method, paramIndex);
    }

    return null;
  }

  /**
   * Jackson maps the JSON into the declared parameter type. An empty or unparsable body yields a
   * 500 error object instead of an exception.
   */
  private static Object resolveRequestBody(String requestBody, Class<?> parameterType) {
    if (requestBody == null || requestBody.isEmpty()) {
      return BodyResponse.internalExceptionBody("Request body cannot be empty.");
    }
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.readValue(requestBody, parameterType);
    } catch (JsonProcessingException e) {
      return BodyResponse.internalExceptionBody("Request body could not be parsed.");
    }
  }

  private static Object resolveRequestParam(Param param, Map<String, String> queryParams, Class<?> parameterType,
      Method method, int paramIndex) {
    // A blank name falls back to the reflective parameter name. That name matches the source only
    // when the code is compiled with -parameters; otherwise it is a name like "arg0".
    String paramName = param.name().isEmpty() ? method.getParameters()[paramIndex].getName() : param.name();
    String paramValue = queryParams.get(paramName);
    if (param.required() && paramValue == null) {
      return BodyResponse.internalExceptionBody("Required query parameter '" + paramName + "' is missing.");
    }
    return convertParamValue(paramValue, parameterType);
  }

  private static Object resolvePathVariable(Path path, Map<String, String> pathParams, Class<?> parameterType,
      Method method, int paramIndex) {
    String paramName = path.name().isEmpty() ? method.getParameters()[paramIndex].getName() : path.name();
    String paramValue = pathParams.get(paramName);
    if (path.required() && paramValue == null) {
      return BodyResponse.internalExceptionBody("Required path variable '" + paramName + "' is missing.");
    }
    return convertParamValue(paramValue, parameterType);
  }

  /**
   * Only Integer is converted: "42" becomes 42, while "4x" yields a 500 error object. Any other
   * declared type receives the raw String, and a missing optional value gives null.
   */
  private static Object convertParamValue(String paramValue, Class<?> parameterType) {
    if (paramValue != null) {
      if (parameterType == Integer.class) {
        try {
          return Integer.valueOf(paramValue);
        } catch (NumberFormatException e) {
          return BodyResponse.internalExceptionBody("Value '" + paramValue + "' is not a valid integer.");
        }
      }
      return paramValue;
    }
    return null;
  }

  /**
   * Used when no controller method matched. Its body uses a "message" key, unlike the "error" key
   * in createErrorResponse.
   */
  private static APIGatewayProxyResponseEvent notFoundResponse() {
    return new APIGatewayProxyResponseEvent()
        .withStatusCode(404)
        .withBody("{\"message\": \"Route not found.\"}")
        .withHeaders(BodyResponse.getCorsHeaders());
  }
}
