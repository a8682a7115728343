/*
 * Keeps tenant-filtering state for the MyBatis tenant handler: a per-thread tenant id, per-thread
 * ignore and include table lists, and process-wide ignore and include lists shared by all threads.
 * Callers set the thread values before queries run and call clearTenant afterwards, because
 * thread-local values otherwise stay with the thread and are seen by whatever task it runs next.
 */
package top.ixbevia.interceptor.holder;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;

public class TenantHolder {
    private final static Logger log = LoggerFactory.getLogger(TenantHolder.class);

    /**
     * Shared by all threads and only ever grown, and clearTenant leaves both configuration lists
     * untouched.
     */
    private static final List<String> YML_IGNORE_TABLE_NAMES = new ArrayList<>();

    private static final List<String> YML_INCLUDE_TABLE_NAMES = new ArrayList<>();

    private static final ThreadLocal<Long> TENANT_ID_THREAD_LOCAL = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL = new ThreadLocal<>();

    public static Long getTenantId() {
        Long tenantId = TENANT_ID_THREAD_LOCAL.get();
        log.info("getTenantId tenantId: {}", tenantId);
        return tenantId;
    }

    public static void setTenantId(Long tenantId) {
        log.info("setTenant tenantId: {}", tenantId);
        TENANT_ID_THREAD_LOCAL.set(tenantId);
    }

    public static String getTenantColumnName() {
        return DataPermsCloumnEnum.TENANT_ID.getCloumnName();
    }

    /**
     * Appends rather than replaces, so two calls with ["a"] leave ["a","a"]; a null argument
     * throws from addAll.
     */
    public static void setYmlIgnoreTableNames(List<String> tableNames) {
        log.info("setIgnoreTableNames tableNames: {}", JSON.toJSONString(tableNames));
        YML_IGNORE_TABLE_NAMES.addAll(tableNames);
    }

    /**
     * Returns the live list itself, so any change a caller makes to it alters what every thread
     * sees.
     */
    public static List<String> getYmlIgnoreTableNames() {
        return YML_IGNORE_TABLE_NAMES;
    }

    public static void setYmlIncludeTableNames(List<String> tableNames) {
        log.info("setYmlIncludeTableNames tableNames: {}", JSON.toJSONString(tableNames));
        YML_INCLUDE_TABLE_NAMES.addAll(tableNames);
    }

    public static List<String> getYmlIncludeTableNames() {
        return YML_INCLUDE_TABLE_NAMES;
    }

    /**
     * Stores the caller's list reference for the current thread only; passing null makes the
     * getter return null.
     */
    public static void setAopIgnoreTableNames(List<String> tableNames) {
        log.info("setAopIgnoreTableNames tableNames: {}", JSON.toJSONString(tableNames));
        AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.set(tableNames);
    }

    public static List<String> getAopIgnoreTableNames() {
        return AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.get();
    }

    public static void setAopIncludeTableNames(List<String> tableNames) {
        log.info("setAopIncludeTableNames tableNames: {}", JSON.toJSONString(tableNames));
        AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.set(tableNames);
    }

    public static List<String> getAopIncludeTableNames() {
        return AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.get();
    }

    /**
     * Removes all three per-thread values, and getTenantId then returns null until it is set
     * again.
     */
    public static void clearTenant() {
        TENANT_ID_THREAD_LOCAL.remove();
        AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.remove();
        AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.remove();
    }

}
