/*
 * Holds one static allowed origin, shared by all instances, and writes it as the
 * Access-Control-Allow-Origin header.
 */
package cloud.mellevel.config;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;

public class WebConfig {
    private static String allowedOrigin = null;

    static {
        try {
            // Loading this class by name runs its static initializer if it exists; if it is
            // absent, the exception is ignored.
            Class.forName("cloud.mellevel.config.CorsConfig");
        } catch (ClassNotFoundException ignored) {}
    }

    public void configureCors(APIGatewayProxyResponseEvent response) {
        // Writes into the response's existing header map, so the headers must be set before this
        // call.
        response.getHeaders().put("Access-Control-Allow-Origin", allowedOrigin);
    }

    public static void setAllowedOrigin(String origins) {
        allowedOrigin = origins;
    }
}
