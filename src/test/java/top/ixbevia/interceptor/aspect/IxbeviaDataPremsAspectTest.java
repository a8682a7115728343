/*
 * Checks the scope list that IxbeviaDataPremsAspect builds, using a plain object whose annotated
 * methods return what DataPermsHolder holds while they run. Each test sets the columns by
 * constructing an anonymous IxbeviaMybatisPlusConfig, then calls through an AspectJ proxy. That
 * proxy's permission service returns a local company-scope user of tenant 1. After each call the
 * holder is expected to be empty again. Column names are reset after each test, because the
 * constructor changes state that outlives the test.
 */
package top.ixbevia.interceptor.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

import top.ixbevia.interceptor.aop.IxbeviaDataPrems;
import top.ixbevia.interceptor.config.IxbeviaMybatisPlusConfig;
import top.ixbevia.interceptor.enums.DataPermsEnum;
import top.ixbevia.interceptor.holder.DataPermsHolder;
import top.ixbevia.interceptor.pojo.DataPermsContext;
import top.ixbevia.interceptor.pojo.UserRolePerms;
import top.ixbevia.interceptor.service.IxbeviaUserRolePermsService;

/**
 * 切面按注解与当前用户构建的数据权限范围, 在被注解方法内读取
 */
class IxbeviaDataPremsAspectTest {

    /**
     * Each method only reads the holder, so its return value is the context the aspect set for
     * that call.
     */
    public static class Methods {
        @IxbeviaDataPrems
        public DataPermsContext byDefault() {
            return DataPermsHolder.getDataScope();
        }

        @IxbeviaDataPrems(includePerms = {DataPermsEnum.OWNR})
        public DataPermsContext withOwner() {
            return DataPermsHolder.getDataScope();
        }

        @IxbeviaDataPrems(ignorePerms = {DataPermsEnum.ADMIN, DataPermsEnum.PLAT})
        public DataPermsContext ignoringPlat() {
            return DataPermsHolder.getDataScope();
        }
    }

    private final UserRolePerms user = new UserRolePerms();

    private Methods methods;

    @BeforeEach
    void companyUserOfTenantOne() {
        // The instance is thrown away; only the constructor's effect on the column names is used.
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", "dept_id", "create_by") { };
        user.setUserId(7L);
        user.setTenantId(1L);
        user.setCompanyId(10L);
        user.setDataPermsScope(DataPermsEnum.CMPY_ONLY.getVal());
        // The proxy applies the aspect to the three methods without a Spring context.
        AspectJProxyFactory factory = new AspectJProxyFactory(new Methods());
        factory.addAspect(new IxbeviaDataPremsAspect(new IxbeviaUserRolePermsService() {
            @Override
            public UserRolePerms getUserRolePerms(JoinPoint joinPoint) {
                return user;
            }
        }));
        methods = factory.getProxy();
    }

    @AfterEach
    void restoreColumns() {
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", "dept_id", "create_by") { };
    }

    @Test
    void theUsersScopeIsMergedWithIncludePermsAndPlatThenIgnorePermsRemoved() {
        // Default gives PLAT and then the user's CMPY_ONLY; OWNR from includePerms comes first,
        // with PLAT last; ignoring ADMIN and PLAT leaves only CMPY_ONLY. After the calls the
        // holder is null.
        assertEquals(List.of(DataPermsEnum.PLAT, DataPermsEnum.CMPY_ONLY), methods.byDefault().getDataScope());
        assertEquals(List.of(DataPermsEnum.OWNR, DataPermsEnum.CMPY_ONLY, DataPermsEnum.PLAT), methods.withOwner().getDataScope());
        assertEquals(List.of(DataPermsEnum.CMPY_ONLY), methods.ignoringPlat().getDataScope());
        assertNull(DataPermsHolder.getDataScope());
    }

    @Test
    void aScopeWhoseColumnIsUnnamedDropsTheWholeScope() {
        // Only the tenant column is named, so the company column that CMPY_ONLY needs is missing,
        // and the expected result is null rather than a shorter list.
        new IxbeviaMybatisPlusConfig("tenant_id") { };
        assertNull(methods.byDefault());
    }

    @Test
    void anAdminAndANonAdminWithoutTenantGetNoScope() {
        // An admin, and then a non-admin without a tenant id, are each expected to get no context.
        user.setAdmin(true);
        assertNull(methods.byDefault());
        user.setAdmin(false);
        user.setTenantId(null);
        assertNull(methods.byDefault());
    }
}
