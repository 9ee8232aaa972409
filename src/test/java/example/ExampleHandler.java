/*
 * Lambda entry point with JWT checks on, except for paths under /auth.
 */
package example;

import cloud.mellevel.Handler;
import cloud.mellevel.annotation.EnableJwt;

@EnableJwt
public class ExampleHandler extends Handler {

    @Override
    public void configure() {
        ignoreEndpoints("/auth/**");
    }
}
