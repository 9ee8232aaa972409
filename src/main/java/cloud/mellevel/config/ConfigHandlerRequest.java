/*
 * Resolves the controller class names loaded by ConfigLoader and hands the request, with the
 * resolved classes, to RequestRouter.
 */
package cloud.mellevel.config;

import cloud.mellevel.reqres.RequestRouter;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ConfigHandlerRequest {
    public APIGatewayProxyResponseEvent getConfig(APIGatewayProxyRequestEvent request) {
        List<String> controllerNames = ConfigLoader.getControllers();
        Class<?>[] controllers = new Class<?>[controllerNames.size()];
        for(int i = 0; i < controllerNames.size(); i++) {
            try {
                // Class.forName also initializes the class; a name that cannot be found is printed
                // and leaves a null slot.
                controllers[i] = Class.forName(controllerNames.get(i));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Drops the null slots, so unresolved names are skipped rather than passed to the router.
        return RequestRouter.route(request, Arrays.stream(controllers).filter(Objects::nonNull).toArray(Class<?>[]::new));
    }
}
