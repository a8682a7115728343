/*
 * Passes the example's tenant, company, department and creator column names, and the notice table,
 * to the library's MyBatis-Plus configuration.
 */
package top.ixbevia.example;

import org.springframework.context.annotation.Configuration;

import top.ixbevia.interceptor.config.IxbeviaMybatisPlusConfig;

/**
 * 字段名与 schema.sql 一致; notice 表在忽略列表中, 任何注解都不过滤
 */
@Configuration
public class ExampleMybatisPlusConfig extends IxbeviaMybatisPlusConfig {

    public ExampleMybatisPlusConfig() {
        super("tenant_id", "company_id", "dept_id", "create_by", "notice", null);
    }
}
