/*
 * Runs as the Lambda entry point for API Gateway proxy events and forwards each request to the
 * configured controllers. When the runtime class carries @EnableJwt, a request is first checked by
 * FiltroJwt unless its path matches a pattern registered through ignoreEndpoints. Exceptions from
 * that check become responses through the validator. The ignored patterns are static, so they are
 * shared by every Handler instance and subclass.
 */
package cloud.mellevel;

import cloud.mellevel.annotation.EnableJwt;
import cloud.mellevel.config.ConfigHandlerRequest;
import cloud.mellevel.filter.FiltroJwt;
import cloud.mellevel.reqres.RequestRouter;
import cloud.mellevel.validator.ValidatorJwtException;
import cloud.mellevel.validator.impl.ValidatorJwtExceptionImpl;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Handler implements RequestHandler<APIGatewayProxyRequestEvent, APIGatewayProxyResponseEvent> {
    /**
     * Turns an exception thrown during the JWT check into the response returned to the caller.
     */
    private final ValidatorJwtException validator = new ValidatorJwtExceptionImpl();
    /**
     * Holds compiled patterns that bypass the JWT check; matching uses matches(), so a pattern
     * must cover the whole path.
     */
    private static final List<Pattern> ignoredEndpoints = new ArrayList<>();

    // Turns wildcard endpoint patterns into regular expressions
    public static void ignoreEndpoints(String... endpoints) {
        for (String endpoint : endpoints) {
            String regex = endpoint
                    .replace("**", ".*")
                    .replace("/*", "/.*?")
                    .replace("/", "\\/");
            // Compares the regex text with the patterns already stored, so registering the same
            // endpoint twice adds it once.
            if (ignoredEndpoints.stream().noneMatch(pattern -> pattern.pattern().equals(regex))) {
                ignoredEndpoints.add(Pattern.compile(regex));
            }
        }
    }

    public static boolean isIgnoredEndpoint(String path) {
        return ignoredEndpoints.stream().anyMatch(pattern -> pattern.matcher(path).matches());
    }

    /**
     * Empty hook that subclasses can override; it runs at the start of every request.
     */
    public void configure() {}

    public APIGatewayProxyResponseEvent handleRequest(APIGatewayProxyRequestEvent request, final Context context) {
        // Runs before the path lookup and the @EnableJwt check, so a subclass can register ignored
        // endpoints here.
        configure();
        String requestPath = RequestRouter.getRequestPath(request);
        if(!isEnableJwtPresent()) {
            return new ConfigHandlerRequest().getConfig(request);
        }
        if (isIgnoredEndpoint(requestPath)) {
            return new ConfigHandlerRequest().getConfig(request);
        }
        try {
            // A non-null result is a rejection that is returned as is; null lets the request go on
            // to routing.
            APIGatewayProxyResponseEvent jwtResponse = FiltroJwt.process(request);
            if (jwtResponse != null) {
                return jwtResponse;
            }
        }catch (Exception e) {
            return validator.validate(e);
        }
        return new ConfigHandlerRequest().getConfig(request);
    }

    private boolean isEnableJwtPresent() {
        // getClass() gives the runtime subclass, and EnableJwt is not @Inherited, so the
        // annotation counts only on the concrete handler class.
        return getClass().isAnnotationPresent(EnableJwt.class);
    }
}
