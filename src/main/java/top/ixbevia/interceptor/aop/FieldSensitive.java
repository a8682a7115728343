/*
 * Runtime field annotation that picks a Hutool DesensitizedUtil masking type for the field, with
 * PASSWORD as the default.
 */
package top.ixbevia.interceptor.aop;

import cn.hutool.core.util.DesensitizedUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD  })
public @interface FieldSensitive {
  DesensitizedUtil.DesensitizedType type() default DesensitizedUtil.DesensitizedType.PASSWORD;
}
