package example;

// Stands in for AWS Lambda and API Gateway, as `sam local invoke -e event.json` would: reads each
// API Gateway proxy event named on the command line, hands it to ExampleHandler in this JVM and
// prints the response.

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class LocalInvoke {

    public static void main(String[] args) throws IOException {
        // Event files may hold fields the event class lacks; ignoring them keeps readValue from
        // throwing.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Each file is a separate invocation with its own handler.
        for (String file : args) {
            APIGatewayProxyRequestEvent event = mapper.readValue(new File(file), APIGatewayProxyRequestEvent.class);
            // A null Context is passed, as in the tests.
            APIGatewayProxyResponseEvent response = new ExampleHandler().handleRequest(event, null);
            System.out.println(file + ": " + response.getStatusCode());
            System.out.println(response.getHeaders());
            System.out.println(response.getBody());
        }
    }
}
