/*
 * Loads configuration once, in a static initializer, from every .yml file under this class's code
 * source location. The values are kept in static fields exposed through Lombok-generated static
 * getters. Files are read in walk order, and a later file overwrites the values an earlier one
 * set. A read failure on one file is printed, and the walk goes on to the next file.
 */
package cloud.mellevel.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;

public class ConfigLoader {
    @Getter
    private static final List<String> controllers = new ArrayList<>();

    @Getter
    private static String secretKey;
    @Getter
    private static long expiration;
    @Getter
    private static String customDomainPath;

    static {
        loadAllConfigs();
    }

    private static void loadAllConfigs() {
        try {
            // Converts the code source URL into a filesystem path so that Files.walk can scan it.
            Path path = Paths.get(ConfigLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // try-with-resources closes the directory stream that Files.walk keeps open.
            try (Stream<Path> paths = Files.walk(path)) {
                paths.filter(p -> p.toString().endsWith(".yml"))
                        .forEach(ConfigLoader::loadConfigFromPath);
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private static void loadConfigFromPath(Path filePath) {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        try (InputStream inputStream = Files.newInputStream(filePath)) {
            JsonNode rootNode = mapper.readTree(inputStream);

            JsonNode jwtNode = rootNode.path("jwt");
            // Only a present jwt node changes these fields. A missing secretKey yields "" and a
            // missing expiration yields 0.
            if (!jwtNode.isMissingNode()) {
                secretKey = jwtNode.path("secretKey").asText();
                expiration = jwtNode.path("expiration").asLong();
            }

            JsonNode controllersNode = rootNode.path("controllers");
            // Clearing the list first means the last file that has a controllers array fully
            // replaces the list instead of appending to it.
            if (!controllersNode.isMissingNode() && controllersNode.isArray()) {
                controllers.clear();
                controllersNode.forEach(node -> controllers.add(node.asText()));
            }

            // path() returns a missing node rather than null, so the chain is still valid when
            // custom-domain is absent.
            JsonNode customDomainNode = rootNode.path("custom-domain").path("path");
            if (!customDomainNode.isMissingNode()) {
                customDomainPath = customDomainNode.asText();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
