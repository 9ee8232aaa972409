/*
 * Parameter marker with an optional name and a required flag, both readable at runtime.
 */
package cloud.mellevel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Path {
    String name() default "";
    boolean required() default true;
}
