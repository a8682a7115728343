/*
 * Runtime marker annotation that SensitiveAspect matches on methods to flag the call as sensitive.
 */
package top.ixbevia.interceptor.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Sensitive {
  
}
