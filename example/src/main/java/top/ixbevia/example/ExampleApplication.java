/*
 * Starts the example Spring context, gets the employee service and the configured current user,
 * then calls each query in a fixed order and prints every row list with a title and a row count.
 * The current user is a plain bean bound from current-user.* properties, and the service and the
 * aspects all read it. main only reads this bean, so every call runs as the same user. The context
 * is closed after the last call.
 */
package top.ixbevia.example;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import top.ixbevia.interceptor.pojo.UserRolePerms;

/**
 * 示例应用: 扫描 top.ixbevia.interceptor 以加载库中的切面, 以命令行给出的当前用户运行每个注解的查询
 */
@SpringBootApplication(scanBasePackages = {"top.ixbevia.example", "top.ixbevia.interceptor"})
public class ExampleApplication {

    /**
     * 当前用户, 来自 current-user.* 配置, 可在命令行覆盖
     */
    @Bean
    @ConfigurationProperties("current-user")
    public UserRolePerms currentUser() {
        // Returns an empty object; Spring binds the current-user properties onto it, and the
        // service and aspects get this same instance.
        return new UserRolePerms();
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        EmployeeService service = context.getBean(EmployeeService.class);
        System.out.println("current user: " + JSON.toJSONString(context.getBean(UserRolePerms.class)));
        print("@IxbeviaDataPrems list", service.listPermitted());
        // Page 1 with size 2: the total holds the filtered count, while the records hold at most
        // two rows.
        Page<Employee> page = service.pagePermitted(1, 2);
        print("@IxbeviaDataPrems page 1, size 2, total " + page.getTotal(), page.getRecords());
        // Index 0 is the user's own department and index 1 every other department, in the order
        // the service builds the list.
        List<List<Employee>> twoQueries = service.listOwnDepartmentAndOthers();
        print("@IxbeviaDataPrems own department", twoQueries.get(0));
        print("@IxbeviaDataPrems other departments", twoQueries.get(1));
        print("@DataScope default (company)", service.listCompanyScope());
        print("@DataScope DEPT_ONLY", service.listDepartmentScope());
        print("@MultiTenant", service.listTenant());
        print("@Sensitive", service.listMasked());
        print("no annotation", service.listAll());
        print("notice, ignored by the config, under all three annotations", service.listNotices());
        context.close();
    }

    // Prints a header with the row count, then each row's toString, which Lombok's @Data generates
    // for the example rows.
    private static void print(String title, List<?> rows) {
        System.out.println("== " + title + ": " + rows.size() + " rows");
        rows.forEach(row -> System.out.println("   " + row));
    }
}
