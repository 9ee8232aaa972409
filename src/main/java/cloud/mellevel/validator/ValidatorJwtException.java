/*
 * Defines a contract that turns a caught exception into an API Gateway proxy response.
 */
package cloud.mellevel.validator;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;

public interface ValidatorJwtException {

    APIGatewayProxyResponseEvent validate(Exception e);
}
