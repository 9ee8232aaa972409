/*
 * Reads process environment variables through one static helper.
 */
package cloud.mellevel.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class EnvUtils {

    /**
     * Returns null when the variable is not set.
     */
    public static String getEnv(String key) {
        return System.getenv(key);
    }
}
