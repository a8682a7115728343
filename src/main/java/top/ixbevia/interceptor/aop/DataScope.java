package top.ixbevia.interceptor.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import top.ixbevia.interceptor.enums.DataPermsScopeEnum;

/**
 * 自定义数据权限注解
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataScope {

    /**
     * 控制数据权限时该类型不生效
     *
     */
    DataPermsScopeEnum[] ignoreScopes() default {DataPermsScopeEnum.ADMIN, DataPermsScopeEnum.PLAT};

    /**
     * 指定控制权限的类型
     *
     */
    DataPermsScopeEnum[] includeScopes() default {DataPermsScopeEnum.CMPY_ONLY};

    /**
     * 控制数据权限时,忽略的表名
     *
     */
    String[] ignoreTables() default {};

    /**
     *
     * 控制数据权限时,包含的表名
     *
     */
    String[] includeTables() default {};

}
