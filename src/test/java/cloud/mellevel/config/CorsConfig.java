package cloud.mellevel.config;

// The optional class that WebConfig loads by name to set the global allowed origin
public class CorsConfig {
    static {
        // Runs once, when the class is first loaded.
        WebConfig.setAllowedOrigin("*");
    }
}
