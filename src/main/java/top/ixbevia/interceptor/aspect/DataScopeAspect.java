/*
 * Builds a per-call data-permission context for methods annotated with DataScope and publishes it
 * through DataScopeHolder before the method runs, then clears it afterward. The before advice
 * first stores the annotation's ignore and include table lists in the holder. It then asks the
 * subclass-supplied getUserRolePerms for the current user's scope, and produces a DataScopeContext
 * only when that scope maps to an enum value, its column exists, and the annotation does not
 * ignore it. The context carries the scope list, the user id, and the company, department and
 * creator column values. Subclasses must implement getUserRolePerms.
 */
package top.ixbevia.interceptor.aspect;

import cn.hutool.core.collection.CollectionUtil;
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

import top.ixbevia.interceptor.aop.DataScope;
import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.enums.DataPermsScopeEnum;
import top.ixbevia.interceptor.holder.DataScopeHolder;
import top.ixbevia.interceptor.pojo.DataScopeContext;
import top.ixbevia.interceptor.pojo.UserRolePerms;

/**
 * 数据权限处理
 *
 */
public abstract class DataScopeAspect {
    private static final Logger log = LoggerFactory.getLogger(DataScopeAspect.class);

    /**
     * Matches only methods that carry DataScope themselves. AOP frameworks never execute a
     * pointcut method's body, so this log line does not fire on matched calls.
     */
    @Pointcut("@annotation(top.ixbevia.interceptor.aop.DataScope)")
    public void cutDataScope(){log.info("dataScope ...");}

    @Before("cutDataScope()")
    public void beforeDataScope(JoinPoint joinPoint){
        log.info("beforeDataScope ...");
        // Even when this returns null, the annotation's table lists have already been written to
        // the holder.
        DataScopeContext dataScope = getDataScopeContext(joinPoint);
        log.info("aroundDataScope dataScope: {}", JSON.toJSONString(dataScope));
        // A null context leaves the holder's data scope unset, which means no scope-based
        // filtering for this call.
        if(ObjectUtil.isNotNull(dataScope)){
            DataScopeHolder.setDataScope(dataScope);
        }
    }

    @After("cutDataScope()")
    public void afterDataScope(){
        log.info("afterDataScope ...");
        // After advice runs whether the advised method returns or throws, so the holder is reset
        // after every matched call.
        DataScopeHolder.clearDataScope();
    }

    /**
     * 获取注解中需要忽略的数据权限控制参数
     */
    private List<DataPermsScopeEnum> getAnnotationIgnoreScopes(JoinPoint point) {
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        Method method = methodSignature.getMethod();
        DataScope dataScope = method.getAnnotation(DataScope.class);
        // Defaults to ADMIN and PLAT when the annotation leaves it out. An explicitly empty array
        // yields null, not an empty list.
        DataPermsScopeEnum[] ignoreScopes = dataScope.ignoreScopes();
        if( ObjectUtil.isNotNull(ignoreScopes) && ignoreScopes.length > 0){
            return new ArrayList<>(Arrays.asList(ignoreScopes));
        }
        return null;
    }

    /**
     * 获取注解中需要包含的数据权限控制参数
     */
    private List<DataPermsScopeEnum> getAnnotationIncludeScopes(JoinPoint point) {
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        Method method = methodSignature.getMethod();
        DataScope dataScope = method.getAnnotation(DataScope.class);
        // Defaults to CMPY_ONLY, so unless the annotation sets an empty array, this always yields
        // a non-empty list.
        DataPermsScopeEnum[] includeScopes = dataScope.includeScopes();
        if( ObjectUtil.isNotNull(includeScopes) && includeScopes.length > 0){
            return new ArrayList<>(Arrays.asList(includeScopes));
        }
        return null;
    }

    /**
     * 获取注解中需要忽略的表名
     */
    private List<String> getAnnotationIgnoreTables(JoinPoint point) {
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        Method method = methodSignature.getMethod();
        DataScope dataScope = method.getAnnotation(DataScope.class);
        if(ObjectUtil.isNull(dataScope)){
            return null;
        }
        String[] ignoreTables = dataScope.ignoreTables();
        // ignoreTables defaults to an empty array, so an annotation that doesn't set it yields
        // null here.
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
        DataScope dataScope = method.getAnnotation(DataScope.class);
        if(ObjectUtil.isNull(dataScope)){
            return null;
        }
        String[] includeTables = dataScope.includeTables();
        if(ObjectUtil.isNotNull(includeTables) && includeTables.length > 0){
            return new ArrayList<>(Arrays.asList(includeTables));
        }
        return null;
    }

    /** 获取当前用户的角色权限 */
    public abstract UserRolePerms getUserRolePerms(JoinPoint point);

    /**
     * Returns null whenever the call should not be scope-filtered: no user, an unknown scope
     * value, a missing column, or an ignored scope.
     */
    private DataScopeContext getDataScopeContext(JoinPoint point){
        List<String> annotationIgnoreTables = getAnnotationIgnoreTables(point);
        // Table lists are stored before the user lookup, so they are in place even when a later
        // step returns null.
        DataScopeHolder.setAopIgnoreTableNames(annotationIgnoreTables);
        List<String> annotationIncludeTables = getAnnotationIncludeTables(point);
        DataScopeHolder.setAopIncludeTableNames(annotationIncludeTables);

        // 获取当前用户的角色权限
        UserRolePerms userRolePerms = getUserRolePerms(point);
        log.info("getDataScopeContext userRolePerms: {}", JSON.toJSONString(userRolePerms));
        if(ObjectUtil.isNull(userRolePerms)){
            return null;
        }
        // The raw scope value is converted with getByVal. If that yields no enum constant, the
        // method returns null below.
        DataPermsScopeEnum dataPermsScope = ObjectUtil.isNull(userRolePerms.getDataPermsScope()) ? null : DataPermsScopeEnum.getByVal(userRolePerms.getDataPermsScope());
        if(ObjectUtil.isNull(dataPermsScope)){
            return null;
        }
        // ADMIN and PLAT always return false here, so those users never get a context, whatever
        // ignoreScopes says.
        if(!dataScopeCloumnExist(dataPermsScope)){
            return null;
        }
        List<DataPermsScopeEnum> annotationIgnoreScopes = getAnnotationIgnoreScopes(point);
        // Only the user's own scope is checked against ignoreScopes.
        if(CollectionUtil.isNotEmpty(annotationIgnoreScopes) && annotationIgnoreScopes.contains(dataPermsScope)){
            return null;
        }
        DataScopeContext dataScopeContext = new DataScopeContext();
        // The user's own scope is kept only if includeScopes turns out to be empty.
        dataScopeContext.setDataScope(Arrays.asList(dataPermsScope));

        List<DataPermsScopeEnum> annotationIncludeScopes = getAnnotationIncludeScopes(point);
        // A non-empty includeScopes replaces the user's scope entirely. For example, a DEPT_ONLY
        // user on a method with the default {CMPY_ONLY} ends up with a context scope of
        // [CMPY_ONLY].
        if(CollectionUtil.isNotEmpty(annotationIncludeScopes)){
            dataScopeContext.setDataScope(annotationIncludeScopes);
        }

        dataScopeContext.setUserId(userRolePerms.getUserId());
        dataScopeContext.setCreateById(userRolePerms.getUserId());
        // A company id of 0 is treated as no company. Note that this changes the UserRolePerms
        // object returned by the subclass.
        if(ObjectUtil.isNotNull(userRolePerms.getCompanyId()) && userRolePerms.getCompanyId().equals(0L)){
            userRolePerms.setCompanyId(null);
        }
        if(ObjectUtil.isNotNull(userRolePerms.getDepartmentId()) && userRolePerms.getDepartmentId().equals(0L)){
            userRolePerms.setDepartmentId(null);
        }
        // Each column gets both the user's single id and the full id list from UserRolePerms.
        dataScopeContext.setValue(DataPermsCloumnEnum.COMPANY_ID, userRolePerms.getCompanyId());
        dataScopeContext.setValues(DataPermsCloumnEnum.COMPANY_ID,userRolePerms.getAllCompanyIds());
        dataScopeContext.setValue(DataPermsCloumnEnum.DEPARTMENT_ID, userRolePerms.getDepartmentId());
        dataScopeContext.setValues(DataPermsCloumnEnum.DEPARTMENT_ID,userRolePerms.getAllDepartmentIds());
        // The CREATE_BY_ID column is given the user id, the same value as createById.
        dataScopeContext.setValue(DataPermsCloumnEnum.CREATE_BY_ID,userRolePerms.getUserId());

        log.info("getDataScopeContext dataScopeContext: {}", JSON.toJSONString(dataScopeContext));
        return dataScopeContext;
    }

    /**
     *    修改数据库对应表后要同步修改此处的逻辑
     *    --------------------------------------
     *    注意，平台超级管理员，公司管理员 是否使用数据权限的控制是在 本方法 中写定的
     *    --------------------------------------
     * @param scope 数据权限
     * @return  true 控制权限 false 不控制权限
     */
    private boolean dataScopeCloumnExist(DataPermsScopeEnum scope){
        // Decides whether a scope needs filtering by checking that the column it filters on
        // exists. Owner scopes use CREATE_BY_ID, department scopes use DEPARTMENT_ID, and company
        // scopes and any other constant use COMPANY_ID.
        switch (scope){
            case ADMIN:
                // 管理员，不控制
                return false;
            case PLAT:
                // 平台，不控制
                return false;
            case OWNR:
                // 创建者
                return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.CREATE_BY_ID);
            case DEPT_ONLY:
            case DEPT_SUBS:
            case DEPT_ALL:
                // 部门
                return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.DEPARTMENT_ID);
            case CMPY_ONLY:
            case CMPY_SUBS:
            case CMPY_ALL:
                // 公司
                return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.COMPANY_ID);
            default:
                // 其余按公司字段判断
                return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.COMPANY_ID);
        }
    }

}
