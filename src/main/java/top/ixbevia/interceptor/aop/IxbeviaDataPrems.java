/*
 * Runtime method annotation read by IxbeviaDataPremsAspect: includePerms is merged with the user's
 * role scope, ignorePerms is removed from that set, and both table lists go to DataPermsHolder,
 * with empty arrays read as not given.
 */
package top.ixbevia.interceptor.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import top.ixbevia.interceptor.enums.DataPermsEnum;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface IxbeviaDataPrems {
  
  /*
   * 默认忽略超级权限
   */
  DataPermsEnum[] ignorePerms() default {DataPermsEnum.ADMIN};
  
  /*
   * 默认设置为租户级权限, 表设计必须有 tenant_id
   */
  DataPermsEnum[] includePerms() default {DataPermsEnum.PLAT};
  
  /*
   * 忽略匹配table
   */
  String[] ignoreTables() default {};
  
  /*
   * 包含匹配table
   */
  String[] includeTables() default {};
  
}
