/*
 * Connects the library's tenant aspect to the example: every join point gets the same injected
 * user, so @MultiTenant filters by whatever tenant that bean holds when the call is made.
 */
package top.ixbevia.example;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

import top.ixbevia.interceptor.aspect.TenantAspect;
import top.ixbevia.interceptor.pojo.UserRolePerms;

/**
 * 为 @MultiTenant 提供当前用户
 */
@Aspect
@Component
public class ExampleTenantAspect extends TenantAspect {

    private final UserRolePerms currentUser;

    public ExampleTenantAspect(UserRolePerms currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public UserRolePerms getUserRolePerms(JoinPoint point) {
        return currentUser;
    }
}
