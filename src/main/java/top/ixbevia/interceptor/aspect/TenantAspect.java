/*
 * Puts a tenant id in TenantHolder before each method annotated with MultiTenant and clears it
 * afterward. beforeTenant resolves the id through the subclass-supplied getUserRolePerms. Only
 * when an id results does it also store the annotation's ignore and include table lists. No id is
 * produced when the user or their tenant id is missing, when the TENANT_ID column does not exist,
 * or when the user counts as an admin.
 */
package top.ixbevia.interceptor.aspect;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ixbevia.interceptor.aop.MultiTenant;
import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.enums.DataPermsScopeEnum;
import top.ixbevia.interceptor.holder.TenantHolder;
import top.ixbevia.interceptor.pojo.UserRolePerms;

/**
 * 多租户处理
 *
 */
public abstract class TenantAspect {
    private static final Logger log = LoggerFactory.getLogger(TenantAspect.class);

    @Pointcut("@annotation(top.ixbevia.interceptor.aop.MultiTenant)")
    public void cutTenant(){log.info("tenant ...");}

    @Before("cutTenant()")
    public void beforeTenant(JoinPoint point){
        log.info("beforeTenant ...");
        Long tenantId = getTenantId(point);
        log.info("beforeTenant tenant id: {}", tenantId);
        // When no tenant id is produced, the table lists are not written either, so the holder
        // stays empty for this call.
        if(ObjectUtil.isNotNull(tenantId)){
            TenantHolder.setTenantId(tenantId);
            List<String> annotationIgnoreTables = getAnnotationIgnoreTables(point);
            log.info("beforeTenant annotationIgnoreTables: {}", JSON.toJSONString(annotationIgnoreTables));
            TenantHolder.setAopIgnoreTableNames(annotationIgnoreTables);
            List<String> annotationIncludeTables = getAnnotationIncludeTables(point);
            log.info("beforeTenant annotationIncludeTables: {}", JSON.toJSONString(annotationIncludeTables));
            TenantHolder.setAopIncludeTableNames(annotationIncludeTables);
        }
    }

    @After("cutTenant()")
    public void afterTenant(){
        log.info("afterTenant ...");
        // Runs whether the advised method returns or throws, so the tenant state is reset after
        // each matched call.
        TenantHolder.clearTenant();
    }

    /**
     * 获取注解中需要忽略的表名
     */
    private List<String> getAnnotationIgnoreTables(JoinPoint point) {
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        Method method = methodSignature.getMethod();
        // This is null when the annotation sits only on the declaring type; both table getters
        // then return null.
        MultiTenant multiTenant = method.getAnnotation(MultiTenant.class);
        if(ObjectUtil.isNull(multiTenant)){
            return null;
        }
        String[] ignoreTables = multiTenant.ignoreTables();
        log.info("getAnnotationIgnoreTables ignoreTables: {}", JSON.toJSONString(ignoreTables));
        // Both table arrays default to empty, so an annotation that doesn't set them yields null
        // rather than an empty list.
        if(ObjectUtil.isNotNull(ignoreTables) && ignoreTables.length > 0){
            return new ArrayList<>(Arrays.asList(ignoreTables));
        }
        return null;
    }

    /**
     * 获取注解中需要包含的表名
     */
    private List<String> getAnnotationIncludeTables(JoinPoint point) {
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        Method method = methodSignature.getMethod();
        MultiTenant multiTenant = method.getAnnotation(MultiTenant.class);
        if(ObjectUtil.isNull(multiTenant)){
            return null;
        }
        String[] includeTables = multiTenant.includeTables();
        log.info("getAnnotationIncludeTables includeTables: {}", JSON.toJSONString(includeTables));
        if(ObjectUtil.isNotNull(includeTables) && includeTables.length > 0){
            return new ArrayList<>(Arrays.asList(includeTables));
        }
        return null;
    }

    /**
     * 方法需要继承后自己定义使用
     */
    public abstract UserRolePerms getUserRolePerms(JoinPoint point);


    /**
     * 获取租户ID
     */
    private Long getTenantId(JoinPoint point) {
        // Supplied by the subclass. A null result or a null tenant id means no tenant filtering.
        UserRolePerms userRolePerms = getUserRolePerms(point);
        log.info("getTenantId userRolePerms: {}", JSON.toJSONString(userRolePerms));
        if(ObjectUtil.isNull(userRolePerms) || ObjectUtil.isNull(userRolePerms.getTenantId())){
            return null;
        }

        // 先判断是否有租户字段，没有该字段则不做多租户控制
        if(!DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.TENANT_ID)){
            return null;
        }

        // && binds tighter than ||, so either condition alone skips the tenant: a scope value
        // equal to ADMIN's val, or an admin flag of true. For example, a user with the ADMIN scope
        // value and a null admin flag is skipped. The null checks come before equals and before
        // unboxing getAdmin.
        if(
                ObjectUtil.isNotNull(userRolePerms.getDataPermsScope()) && DataPermsScopeEnum.ADMIN.getVal().equals(userRolePerms.getDataPermsScope()) ||
                        ObjectUtil.isNotNull(userRolePerms.getAdmin()) && userRolePerms.getAdmin()
        ){
            // 管理员直接跳过
            return null;
        }

        // Reached only for a non-admin user with a tenant id, and only when the tenant column
        // exists.
        return userRolePerms.getTenantId();
    }
}
