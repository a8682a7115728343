/*
 * Tests IxbeviaDataPermissionHandler by storing a SQL string in DataPermsHolder, as
 * SqlCaptureInterceptor does before a query, and then reading the condition the handler returns.
 * The shared context gives tenant 1, company 10 with sub-companies 11 and 12, and department 100
 * with sub-department 101. The helper replaces only the scope list before each call. The config
 * names the four columns and lists audit_log as an ignored table. After each test the columns
 * return to the four defaults and the holder is cleared.
 */
package top.ixbevia.interceptor.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import top.ixbevia.interceptor.config.IxbeviaMybatisPlusConfig;
import top.ixbevia.interceptor.enums.DataPermsEnum;
import top.ixbevia.interceptor.holder.DataPermsHolder;
import top.ixbevia.interceptor.pojo.DataPermsContext;

/**
 * DataPermsHolder 的条件规则, 经由处理器对捕获的SQL生效
 */
class IxbeviaDataPermissionHandlerTest {

    private final DataPermsContext context = new DataPermsContext();

    @BeforeEach
    void columnsAndIds() {
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", "dept_id", "create_by", "audit_log", null) { };
        context.setTenantId(1L);
        context.setCompanyId(10L);
        context.setSubCompanyIds(List.of(11L, 12L));
        context.setAllCompanyIds(List.of(10L, 11L, 12L));
        context.setDepartmentId(100L);
        context.setSubDepartmentIds(List.of(101L));
        context.setAllDepartmentIds(List.of(100L, 101L));
        DataPermsHolder.setDataScope(context);
    }

    @AfterEach
    void clear() {
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", "dept_id", "create_by") { };
        DataPermsHolder.clearDataScope();
    }

    private String segment(String sql, DataPermsEnum... scopes) {
        context.setDataScope(new ArrayList<>(List.of(scopes)));
        DataPermsHolder.setSql(sql);
        // The where clause is null, so the result is only the added condition; String.valueOf
        // turns a missing condition into the text null.
        Expression where = new IxbeviaDataPermissionHandler().getSqlSegment(null, "ms");
        return String.valueOf(where);
    }

    @Test
    void anOnlyScopeDropsTheSubAndAllScopesOfItsKind() {
        // DEPT_ONLY and CMPY_ONLY each drop the sub and all scopes of their own kind, leaving two
        // equals conditions, with the company one in parentheses.
        assertEquals("employee.dept_id = 100 AND (employee.company_id = 10)", segment("SELECT * FROM employee",
                DataPermsEnum.DEPT_ONLY, DataPermsEnum.DEPT_SUBS, DataPermsEnum.DEPT_ALL,
                DataPermsEnum.CMPY_ONLY, DataPermsEnum.CMPY_SUBS, DataPermsEnum.CMPY_ALL));
    }

    @Test
    void subAndAllListsGiveInAndTheAliasIsUsed() {
        // DEPT_SUBS uses the sub list 101 and CMPY_ALL uses the full list 10, 11, 12; both are
        // qualified by the alias e.
        assertEquals("e.dept_id IN (101) AND (e.company_id IN (10, 11, 12))",
                segment("SELECT * FROM employee e", DataPermsEnum.DEPT_SUBS, DataPermsEnum.CMPY_ALL));
    }

    @Test
    void annotationAndConfigTablesSkipTheStatement() {
        // audit_log is skipped through the config list; after that, the annotation ignore list and
        // then an include list naming only staff each skip employee.
        assertEquals("null", segment("SELECT * FROM audit_log", DataPermsEnum.PLAT));
        DataPermsHolder.setAopIgnoreTableNames(List.of("employee"));
        assertEquals("null", segment("SELECT * FROM employee", DataPermsEnum.PLAT));
        // Cleared so the include-list case is not hidden by the ignore list.
        DataPermsHolder.setAopIgnoreTableNames(null);
        DataPermsHolder.setAopIncludeTableNames(List.of("staff"));
        assertEquals("null", segment("SELECT * FROM employee", DataPermsEnum.PLAT));
        // staff is on the include list, so PLAT adds its tenant condition.
        assertEquals("staff.tenant_id = 1", segment("SELECT * FROM staff", DataPermsEnum.PLAT));
    }

    @Test
    void anOrWhereIsKeptWholeAndAScopeWithoutItsColumnAddsNoCondition() throws Exception {
        context.setDataScope(new ArrayList<>(List.of(DataPermsEnum.PLAT)));
        DataPermsHolder.setSql("SELECT * FROM employee WHERE name = 'x' OR id = 3");
        Expression where = CCJSqlParserUtil.parseCondExpression("name = 'x' OR id = 3");
        // The existing OR where is put in parentheses ahead of the added tenant condition.
        assertEquals("(name = 'x' OR id = 3) AND (employee.tenant_id = 1)",
                String.valueOf(new IxbeviaDataPermissionHandler().getSqlSegment(where, "ms")));
        // With no tenant column, PLAT adds nothing and only the company condition remains.
        new IxbeviaMybatisPlusConfig(null, "company_id", "dept_id", "create_by") { };
        assertEquals("employee.company_id = 10", segment("SELECT * FROM employee", DataPermsEnum.PLAT, DataPermsEnum.CMPY_ONLY));
    }
}
