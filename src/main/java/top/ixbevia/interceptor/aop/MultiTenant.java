package top.ixbevia.interceptor.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义多租户注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface MultiTenant {

    /**
     *
     * 多租户控制时,忽略的表名
     *
     */
    String[] ignoreTables() default {};

    /**
     *
     * 多租户控制时,包含的表名
     *
     */
    String[] includeTables() default {};

}
