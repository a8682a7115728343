/*
 * Calls DataScopeInterceptor.getSqlSegment on an employee table with alias e and compares the text
 * of the returned condition. The context holds company 10, companies 10 and 11, and department
 * 100. The segment helper swaps the scope list on that shared context, which is already registered
 * in DataScopeHolder, so each call sees the newest scopes. Column names are set through the config
 * constructor and restored after each test, and the holder is cleared then as well.
 */
package top.ixbevia.interceptor.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import top.ixbevia.interceptor.config.IxbeviaMybatisPlusConfig;
import top.ixbevia.interceptor.enums.DataPermsScopeEnum;
import top.ixbevia.interceptor.holder.DataScopeHolder;
import top.ixbevia.interceptor.pojo.DataScopeContext;

/**
 * DataScopeHolder 的条件规则, 经由处理器按表生效
 */
class DataScopeInterceptorTest {

    private final DataScopeContext context = new DataScopeContext();

    @BeforeEach
    void columnsAndIds() {
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", "dept_id", "create_by") { };
        context.setCompanyId(10L);
        context.setCompanyIds(List.of(10L, 11L));
        context.setDepartmentId(100L);
        DataScopeHolder.setDataScope(context);
    }

    @AfterEach
    void clear() {
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", "dept_id", "create_by") { };
        DataScopeHolder.clearDataScope();
    }

    private String segment(DataPermsScopeEnum... scopes) {
        // A fresh mutable list on each call; String.valueOf turns a missing condition into the
        // text null, which the tests compare against.
        context.setDataScope(new ArrayList<>(List.of(scopes)));
        Table table = new Table("employee");
        table.setAlias(new Alias("e"));
        return String.valueOf(new DataScopeInterceptor().getSqlSegment(table, null, "ms"));
    }

    @Test
    void oneIdGivesEqualsAndAListGivesIn() {
        // The expected text keeps the two spaces before the operator, as the built expression
        // prints them; a single id gives equals and the company list gives IN.
        assertEquals("e.dept_id  = 100", segment(DataPermsScopeEnum.DEPT_ONLY));
        assertEquals("e.company_id  IN (10, 11)", segment(DataPermsScopeEnum.CMPY_SUBS));
    }

    @Test
    void adminAndPlatAddNothing() {
        assertEquals("null", segment(DataPermsScopeEnum.ADMIN, DataPermsScopeEnum.PLAT));
    }

    @Test
    void theIgnoreListsWinOverTheIncludeLists() {
        // Both lists name employee, and the expected null shows the ignore list decides.
        DataScopeHolder.setAopIncludeTableNames(List.of("employee"));
        DataScopeHolder.setAopIgnoreTableNames(List.of("employee"));
        assertEquals("null", segment(DataPermsScopeEnum.DEPT_ONLY));
    }

    @Test
    void anOrWhereIsKeptWholeAndAScopeWithoutItsColumnAddsNoCondition() throws Exception {
        context.setDataScope(new ArrayList<>(List.of(DataPermsScopeEnum.DEPT_ONLY)));
        // Set directly, because here getSqlSegment is called on the holder without the interceptor
        // filling in the table.
        DataScopeHolder.setMainTableName("employee");
        DataScopeHolder.setMainTable("e");
        // The OR where is wrapped in parentheses before the AND, so the department condition
        // applies to both branches.
        assertEquals("(e.name = 'x' OR e.id = 3) AND e.dept_id  = 100",
                String.valueOf(DataScopeHolder.getSqlSegment(CCJSqlParserUtil.parseCondExpression("e.name = 'x' OR e.id = 3"))));
        // With the department column null, DEPT_ONLY yields no condition.
        new IxbeviaMybatisPlusConfig("tenant_id", "company_id", null, "create_by") { };
        assertEquals("null", segment(DataPermsScopeEnum.DEPT_ONLY));
    }
}
