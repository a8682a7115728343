/*
 * Checks when TenantInterceptor.ignoreTable skips a table, where returning true means no tenant
 * condition for that table. Before each test, tenant 1 is set in TenantHolder and the four columns
 * are configured; both are undone afterward.
 */
package top.ixbevia.interceptor.mybatis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import top.ixbevia.interceptor.config.IxbeviaMybatisPlusConfig;
import top.ixbevia.interceptor.holder.TenantHolder;

class TenantInterceptorTest {

    private final TenantInterceptor interceptor = new TenantInterceptor();

    @BeforeEach
    void tenantOne() {
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", "dept_id", "create_by") { };
        TenantHolder.setTenantId(1L);
    }

    @AfterEach
    void clear() {
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", "dept_id", "create_by") { };
        TenantHolder.clearTenant();
    }

    @Test
    void noTenantColumnOrNoTenantOnTheThreadIgnoresTheTable() {
        assertFalse(interceptor.ignoreTable("employee"));
        // A config with no tenant column: employee is expected to be ignored.
        new IxbeviaMybatisPlusConfig(null) { };
        assertTrue(interceptor.ignoreTable("employee"));
        new IxbeviaMybatisPlusConfig("tenant_id") { };
        // The tenant column is back but the holder is cleared, which also makes employee ignored.
        TenantHolder.clearTenant();
        assertTrue(interceptor.ignoreTable("employee"));
    }

    @Test
    void theIgnoreAndIncludeListsDecideTheTable() {
        TenantHolder.setAopIgnoreTableNames(List.of("staff"));
        TenantHolder.setAopIncludeTableNames(List.of("employee", "staff"));
        // staff is on both lists and is ignored, so the ignore list wins; audit_log is on neither
        // list but is ignored because an include list exists; employee is only on the include list
        // and is kept.
        assertTrue(interceptor.ignoreTable("staff"));
        assertTrue(interceptor.ignoreTable("audit_log"));
        assertFalse(interceptor.ignoreTable("employee"));
    }
}
