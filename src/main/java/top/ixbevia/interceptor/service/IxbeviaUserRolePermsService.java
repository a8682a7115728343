package top.ixbevia.interceptor.service;

import org.aspectj.lang.JoinPoint;

import top.ixbevia.interceptor.pojo.UserRolePerms;

/**
 * Extension point: subclasses supply user role and permission data resolved from the intercepted
 * join point.
 */
public abstract class IxbeviaUserRolePermsService {

    /**
     * 获取用户角色权限信息
     * <br>
     * @param joinPoint 切入点
     * @return UserRolePerms 用户角色权限信息
     */
    public abstract UserRolePerms getUserRolePerms(JoinPoint joinPoint);

}
