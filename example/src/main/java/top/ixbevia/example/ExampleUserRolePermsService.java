/*
 * Gives @IxbeviaDataPrems its current user by returning the one injected user bean for any join
 * point; it is registered as a Spring component so it exists as a bean.
 */
package top.ixbevia.example;

import org.aspectj.lang.JoinPoint;
import org.springframework.stereotype.Component;

import top.ixbevia.interceptor.pojo.UserRolePerms;
import top.ixbevia.interceptor.service.IxbeviaUserRolePermsService;

/**
 * 为 @IxbeviaDataPrems 提供当前用户
 */
@Component
public class ExampleUserRolePermsService extends IxbeviaUserRolePermsService {

    private final UserRolePerms currentUser;

    public ExampleUserRolePermsService(UserRolePerms currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public UserRolePerms getUserRolePerms(JoinPoint joinPoint) {
        return currentUser;
    }
}
