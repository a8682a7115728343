/*
 * Runs one employee query per interceptor annotation, plus one query with no annotation and one
 * notice query under three annotations. This lets the same plain selectList be compared under each
 * kind of filtering. Each method passes null or a simple lambda wrapper to the mapper, so any
 * tenant, company, department or masking change comes from interception around the call. The
 * injected current user is the single bean that the example aspects and the permission service
 * also return, so changing it changes both the wrapper value and the filter.
 */
package top.ixbevia.example;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.springframework.stereotype.Service;

import top.ixbevia.interceptor.aop.DataScope;
import top.ixbevia.interceptor.aop.IxbeviaDataPrems;
import top.ixbevia.interceptor.aop.MultiTenant;
import top.ixbevia.interceptor.aop.Sensitive;
import top.ixbevia.interceptor.enums.DataPermsScopeEnum;
import top.ixbevia.interceptor.pojo.UserRolePerms;

/**
 * 每个注解一个查询方法
 */
@Service
public class EmployeeService {

    private final EmployeeMapper employeeMapper;

    private final NoticeMapper noticeMapper;

    /**
     * Read here only for its department id; tests change this same bean before each call.
     */
    private final UserRolePerms currentUser;

    public EmployeeService(EmployeeMapper employeeMapper, NoticeMapper noticeMapper, UserRolePerms currentUser) {
        this.employeeMapper = employeeMapper;
        this.noticeMapper = noticeMapper;
        this.currentUser = currentUser;
    }

    @IxbeviaDataPrems
    public List<Employee> listPermitted() {
        return employeeMapper.selectList(null);
    }

    @IxbeviaDataPrems
    public Page<Employee> pagePermitted(long current, long size) {
        // Page numbers start at 1; the total counts rows after the permission filter, so the test
        // expects 2, not 5.
        return employeeMapper.selectPage(new Page<>(current, size), null);
    }

    /**
     * 同一方法内的两次查询: 本部门的员工, 以及其余部门的员工
     */
    @IxbeviaDataPrems
    public List<List<Employee>> listOwnDepartmentAndOthers() {
        // Read once so both queries compare against the same department; with department 100 the
        // test expects id 1 in the first list and id 2 in the second.
        Long departmentId = currentUser.getDepartmentId();
        return List.of(
                employeeMapper.selectList(Wrappers.<Employee>lambdaQuery().eq(Employee::getDeptId, departmentId)),
                employeeMapper.selectList(Wrappers.<Employee>lambdaQuery().ne(Employee::getDeptId, departmentId)));
    }

    @DataScope
    public List<Employee> listCompanyScope() {
        return employeeMapper.selectList(null);
    }

    /**
     * includeScopes asks for department-only instead of the default company scope, so department
     * 100 gives only id 1, against 1 and 2 from listCompanyScope.
     */
    @DataScope(includeScopes = {DataPermsScopeEnum.DEPT_ONLY})
    public List<Employee> listDepartmentScope() {
        return employeeMapper.selectList(null);
    }

    @MultiTenant
    public List<Employee> listTenant() {
        return employeeMapper.selectList(null);
    }

    @Sensitive
    public List<Employee> listMasked() {
        return employeeMapper.selectList(null);
    }

    /**
     * Has no annotation, so nothing filters or masks it; the test calls it after an annotated
     * method and expects all 5 rows, showing no filter is left behind.
     */
    public List<Employee> listAll() {
        return employeeMapper.selectList(null);
    }

    /**
     * notice is on the config's ignore list, so none of the three annotations adds a condition and
     * the test expects both notice rows.
     */
    @IxbeviaDataPrems
    @DataScope
    @MultiTenant
    public List<Notice> listNotices() {
        return noticeMapper.selectList(null);
    }
}
