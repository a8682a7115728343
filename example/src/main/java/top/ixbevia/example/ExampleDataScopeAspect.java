/*
 * Connects the library's DataScope aspect to the example by returning the one injected current
 * user for every join point, whichever method is intercepted.
 */
package top.ixbevia.example;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

import top.ixbevia.interceptor.aspect.DataScopeAspect;
import top.ixbevia.interceptor.pojo.UserRolePerms;

/**
 * 为 @DataScope 提供当前用户
 */
@Aspect
@Component
public class ExampleDataScopeAspect extends DataScopeAspect {

    private final UserRolePerms currentUser;

    public ExampleDataScopeAspect(UserRolePerms currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public UserRolePerms getUserRolePerms(JoinPoint point) {
        return currentUser;
    }
}
