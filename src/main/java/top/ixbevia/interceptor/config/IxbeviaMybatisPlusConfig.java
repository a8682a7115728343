/*
 * Configures MyBatis and MyBatis-Plus interception for a Spring application, with a concrete
 * subclass choosing the constructor. Each constructor writes the data-permission column names into
 * the shared DataPermsCloumnEnum constants. The six-argument form also pushes comma-separated
 * ignore and include table lists into the data-permission, tenant and data-scope holders. Two bean
 * methods then register a sensitive-data interceptor directly on the session configuration and
 * build one MyBatis-Plus interceptor chain for optimistic locking, SQL capture, two
 * data-permission handlers, tenant lines and pagination. The column names and table lists live in
 * static state, so construction must happen before any query is rewritten.
 */
package top.ixbevia.interceptor.config;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DataPermissionInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.context.annotation.Bean;

import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.holder.DataPermsHolder;
import top.ixbevia.interceptor.holder.DataScopeHolder;
import top.ixbevia.interceptor.holder.TenantHolder;
import top.ixbevia.interceptor.mybatis.DataScopeInterceptor;
import top.ixbevia.interceptor.mybatis.IxbeviaDataPermissionHandler;
import top.ixbevia.interceptor.mybatis.SensitiveInterceptor;
import top.ixbevia.interceptor.mybatis.SqlCaptureInterceptor;
import top.ixbevia.interceptor.mybatis.TenantInterceptor;

/**
 * mybatis增强配置拦截器
 */
@Slf4j
public abstract class IxbeviaMybatisPlusConfig {

    /**
     * 自定义配置
     *
     * @param tenantIdColumnName 平台id字段名
     */
    public IxbeviaMybatisPlusConfig(String tenantIdColumnName) {
        // Passing null leaves the holder's table lists untouched, because its setters only append
        // non-empty lists; anything added earlier in the same JVM stays in place.
        DataPermsHolder.setYmlIgnoreTableNames(null);
        DataPermsHolder.setYmlIncludeTableNames(null);
        DataPermsCloumnEnum.TENANT_ID.setCloumnName(tenantIdColumnName);

        // With only the tenant column given, the company, department and creator columns become
        // null, so cloumnExist reports them missing and the scope conditions that use them are
        // never built.
        DataPermsCloumnEnum.COMPANY_ID.setCloumnName(null);
        DataPermsCloumnEnum.DEPARTMENT_ID.setCloumnName(null);
        DataPermsCloumnEnum.CREATE_BY_ID.setCloumnName(null);
    }

    /**
     * 自定义配置
     *
     * @param tenantIdColumnName 平台id字段名
     * @param companyIdColumnName 公司id字段名
     * @param departmentIdColumnName 所属部门id字段名
     * @param createByIdColumnName 创建者id字段名
     */
    public IxbeviaMybatisPlusConfig(String tenantIdColumnName, String companyIdColumnName, String departmentIdColumnName, String createByIdColumnName) {
        DataPermsHolder.setYmlIgnoreTableNames(null);
        DataPermsHolder.setYmlIncludeTableNames(null);
        DataPermsCloumnEnum.TENANT_ID.setCloumnName(tenantIdColumnName);
        DataPermsCloumnEnum.COMPANY_ID.setCloumnName(companyIdColumnName);
        DataPermsCloumnEnum.DEPARTMENT_ID.setCloumnName(departmentIdColumnName);
        DataPermsCloumnEnum.CREATE_BY_ID.setCloumnName(createByIdColumnName);
    }

    /**
     * 自定义配置
     *
     * @param tenantIdColumnName 平台id字段名
     * @param companyIdColumnName 公司id字段名
     * @param departmentIdColumnName 所属部门id字段名
     * @param createByIdColumnName 创建者id字段名
     * @param ignoreTableNames 配置忽略列表
     * @param includeTableNames 配置包含列表
     */
    public IxbeviaMybatisPlusConfig(String tenantIdColumnName,
                                  String companyIdColumnName,
                                  String departmentIdColumnName,
                                  String createByIdColumnName,
                                  String ignoreTableNames,
                                  String includeTableNames) {
        // Table names are split on commas and trimmed, so "a, b" yields "a" and "b".
        if (StrUtil.isNotEmpty(ignoreTableNames)) {
            List<String> lstDataScopeIgnoreTableName = StrUtil.splitTrim(ignoreTableNames, ",");
            if (CollectionUtil.isNotEmpty(lstDataScopeIgnoreTableName)) {
                // The same list is handed to all three holders; DataPermsHolder appends its
                // entries to its own static list, so constructing this class twice adds the names
                // twice.
                DataPermsHolder.setYmlIgnoreTableNames(lstDataScopeIgnoreTableName);
                TenantHolder.setYmlIgnoreTableNames(lstDataScopeIgnoreTableName);
                DataScopeHolder.setYmlIgnoreTableNames(lstDataScopeIgnoreTableName);
            }
        }
        if (StrUtil.isNotEmpty(includeTableNames)) {
            List<String> lstDataScopeIncludeTableName = StrUtil.splitTrim(includeTableNames, ",");
            if (CollectionUtil.isNotEmpty(lstDataScopeIncludeTableName)) {
                DataPermsHolder.setYmlIncludeTableNames(lstDataScopeIncludeTableName);
                TenantHolder.setYmlIncludeTableNames(lstDataScopeIncludeTableName);
                DataScopeHolder.setYmlIncludeTableNames(lstDataScopeIncludeTableName);
            }
        }
        // Column names are set after the table lists, and every argument is written even when
        // null, which marks that column as not configured.
        DataPermsCloumnEnum.TENANT_ID.setCloumnName(tenantIdColumnName);
        DataPermsCloumnEnum.COMPANY_ID.setCloumnName(companyIdColumnName);
        DataPermsCloumnEnum.DEPARTMENT_ID.setCloumnName(departmentIdColumnName);
        DataPermsCloumnEnum.CREATE_BY_ID.setCloumnName(createByIdColumnName);
    }

    /**
     * 注册敏感数据拦截器
     *
     * @param sqlSessionFactory 添加拦截器方法入参
     * @return 是否成功
     */
    @Bean
    public Boolean setAutoFillValueInterceptor(SqlSessionFactory sqlSessionFactory) {
        Configuration configuration = sqlSessionFactory.getConfiguration();
        // This interceptor is added to the MyBatis configuration itself, outside the MyBatis-Plus
        // chain built below; the Boolean return only gives the bean method a value to register.
        configuration.addInterceptor(new SensitiveInterceptor());
        return Boolean.TRUE;
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor mybatisPlusInterceptor = new MybatisPlusInterceptor();
        // Inner interceptors run in the order they are added, so the data-permission and tenant
        // rewrites are applied before the pagination interceptor, which is added last.
        mybatisPlusInterceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());
        mybatisPlusInterceptor.addInnerInterceptor(new SqlCaptureInterceptor());
        // Two separate DataPermissionInterceptor instances each carry their own handler, so both
        // handlers get a chance to add conditions to the same statement.
        mybatisPlusInterceptor.addInnerInterceptor(new DataPermissionInterceptor(new IxbeviaDataPermissionHandler()));
        mybatisPlusInterceptor.addInnerInterceptor(new DataPermissionInterceptor(new DataScopeInterceptor()));
        mybatisPlusInterceptor.addInnerInterceptor(new TenantLineInnerInterceptor(new TenantInterceptor()));
        mybatisPlusInterceptor.addInnerInterceptor(paginationInnerInterceptor());
        return mybatisPlusInterceptor;
    }

    /**
     * Not a bean method: mybatisPlusInterceptor calls it directly, so every call builds a fresh
     * instance.
     */
    public PaginationInnerInterceptor paginationInnerInterceptor() {
        PaginationInnerInterceptor paginationInnerInterceptor = new PaginationInnerInterceptor();
        paginationInnerInterceptor.setMaxLimit(-1L); // -1 无限制
        return paginationInnerInterceptor;
    }

}
