/*
 * Runs the example application's real Spring context and checks the rows each EmployeeService
 * query returns for a non-admin user in tenant 1, company 10 and department 100. The autowired
 * user is the same bean the example aspects and permission service return, so each test changes
 * the filter by changing that bean before a call. The reset before each test undoes those changes.
 * Expected ids assume the example's seed data of five employees.
 */
package top.ixbevia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import top.ixbevia.interceptor.enums.DataPermsScopeEnum;
import top.ixbevia.interceptor.pojo.UserRolePerms;

/**
 * 通过示例应用的 Spring 上下文运行每个注解的查询, 与应用接入库的方式一致
 */
@SpringBootTest(classes = ExampleApplication.class)
class ExampleApplicationTest {

    @Autowired
    private EmployeeService service;

    @Autowired
    private UserRolePerms currentUser;

    /** 租户 1、公司 10、部门 100, 数据权限范围 1 (本公司) */
    @BeforeEach
    void tenantOneCompanyTen() {
        // Every field is set again, not only the ones a test changes, because the bean is shared
        // by all tests in the cached Spring context.
        currentUser.setAdmin(false);
        currentUser.setDataPermsScope(DataPermsScopeEnum.CMPY_ONLY.getVal());
        currentUser.setTenantId(1L);
        currentUser.setCompanyId(10L);
        currentUser.setDepartmentId(100L);
    }

    private static List<Long> ids(List<Employee> rows) {
        // Sorted so the assertions do not depend on the order the database returns rows.
        return rows.stream().map(Employee::getId).sorted().toList();
    }

    @Test
    void dataPremsKeepsTheUsersTenantAndCompanyAndAnAdminSeesAll() {
        assertEquals(List.of(1L, 2L), ids(service.listPermitted()));
        // A page of size 1 over two permitted rows: the total still reports 2, while the records
        // hold only the first id.
        Page<Employee> page = service.pagePermitted(1, 1);
        assertEquals(2, page.getTotal());
        assertEquals(List.of(1L), ids(page.getRecords()));

        // Setting the admin flag alone lifts the filter, so all five ids return.
        currentUser.setAdmin(true);
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), ids(service.listPermitted()));
    }

    @Test
    void dataPremsFiltersEveryQueryOfTheMethodAndNoneAfterIt() {
        List<List<Employee>> ownAndOthers = service.listOwnDepartmentAndOthers();
        assertEquals(List.of(1L), ids(ownAndOthers.get(0)));
        assertEquals(List.of(2L), ids(ownAndOthers.get(1)));
        // listAll has no annotation; getting all five rows right after the annotated call shows
        // the filter ended with that method.
        assertEquals(5, service.listAll().size());
    }

    @Test
    void sensitiveMasksThePhoneOnlyInAMarkedMethod() {
        // The same seed phone comes back masked only through listMasked; listAll, called
        // afterward, returns it unmasked.
        assertTrue(service.listMasked().stream().anyMatch(e -> "138****1111".equals(e.getPhone())));
        assertTrue(service.listAll().stream().anyMatch(e -> "13800001111".equals(e.getPhone())));
    }

    @Test
    void multiTenantKeepsTheUsersTenantAndAnAdminByFlagOrScopeSeesAll() {
        // Tenant 2 holds ids 4 and 5; then the admin scope, and separately the admin flag, each
        // bring back all five rows.
        currentUser.setTenantId(2L);
        assertEquals(List.of(4L, 5L), ids(service.listTenant()));

        currentUser.setDataPermsScope(DataPermsScopeEnum.ADMIN.getVal());
        assertEquals(5, service.listTenant().size());
        // The scope is reset first, so the next assertion shows the admin flag alone is enough.
        currentUser.setDataPermsScope(DataPermsScopeEnum.CMPY_ONLY.getVal());
        currentUser.setAdmin(true);
        assertEquals(5, service.listTenant().size());
    }

    @Test
    void dataScopeFiltersByTheIncludedDepartmentOrByDefaultByCompany() {
        assertEquals(List.of(1L), ids(service.listDepartmentScope()));
        assertEquals(List.of(1L, 2L), ids(service.listCompanyScope()));
    }

    @Test
    void aTableInTheConfigIgnoreListIsFilteredByNoAnnotation() {
        // Both notice rows come back despite three annotations, because notice is on the config's
        // ignore list.
        assertEquals(2, service.listNotices().size());
    }
}
