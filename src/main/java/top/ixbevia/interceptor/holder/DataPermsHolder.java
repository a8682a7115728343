/*
 * Keeps per-thread data-permission state and turns it into SQL conditions. Callers store a
 * DataPermsContext, the statement's main table and its SQL in thread-locals, plus optional
 * per-call ignore and include table lists, while the configuration fills process-wide ignore and
 * include lists once at startup. getSqlSegment reads all of these, decides whether the main table
 * is filtered at all, and builds one JSqlParser condition per applicable scope. getMainTable and
 * getSql remove their value on read, so each must be set again before the next statement;
 * clearDataScope drops every thread-local but leaves the startup lists.
 */
package top.ixbevia.interceptor.holder;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.enums.DataPermsEnum;
import top.ixbevia.interceptor.pojo.DataPermsContext;
import top.ixbevia.interceptor.pojo.MainTable;

public class DataPermsHolder {
    private static final Logger log = LoggerFactory.getLogger(DataPermsHolder.class);

    /**
     * Values here belong to the current thread only and stay on it until clearDataScope removes
     * them, so a pooled thread that skips the clear carries the previous caller's scope into its
     * next task.
     */
    private static final ThreadLocal<DataPermsContext> DATA_SCOPE_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();
    private static final ThreadLocal<MainTable> MAIN_TABLE_NAME_THREAD_LOCAL = new ThreadLocal<>();
    private static final ThreadLocal<String> SELECT_SQL_THREAD_LOCAL = new ThreadLocal<>();


    /**
     * yml配置中的忽略表名和包含表名
     */
    private static final List<String> YML_IGNORE_TABLE_NAMES = new ArrayList<>();
    /**
     * These two lists are static and shared across threads; no method in this class clears them,
     * so entries persist for the life of the class.
     */
    private static final List<String> YML_INCLUDE_TABLE_NAMES = new ArrayList<>();

    /**
     * Per-thread counterparts set around a single call; unlike the startup lists, a new value
     * replaces the earlier one instead of extending it.
     */
    private static final ThreadLocal<List<String>> AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL = new ThreadLocal<>();


    public static void setDataScope(DataPermsContext context) {
        log.debug("setDataScope context: {}", JSON.toJSONString(context));
        DATA_SCOPE_CONTEXT_THREAD_LOCAL.set(context);
    }

    public static DataPermsContext getDataScope() {
        DataPermsContext dataPermsContext = DATA_SCOPE_CONTEXT_THREAD_LOCAL.get();
        log.debug("getDataScope context: {}", JSON.toJSONString(dataPermsContext));
        return dataPermsContext;
    }


    public static void setMainTable(MainTable mainTable) {
        log.debug("setMainTable: {}", JSON.toJSONString(mainTable));
        MAIN_TABLE_NAME_THREAD_LOCAL.set(mainTable);
    }

    public static MainTable getMainTable() {
        MainTable mainTable = MAIN_TABLE_NAME_THREAD_LOCAL.get();
        log.debug("getMainTable: {}", JSON.toJSONString(mainTable));
        // Reading removes the value, so a second read on the same thread returns null until
        // setMainTable is called again; getSqlSegment depends on this single-use read.
        MAIN_TABLE_NAME_THREAD_LOCAL.remove();
        return mainTable;
    }

    public static void setSql(String sql) {
        log.debug("setSql: {}", sql);
        SELECT_SQL_THREAD_LOCAL.set(sql);
    }

    public static String getSql() {
        String sql = SELECT_SQL_THREAD_LOCAL.get();
        log.debug("getSql: {}", sql);
        // Like the main table, the SQL is consumed on read.
        SELECT_SQL_THREAD_LOCAL.remove();
        return sql;
    }

    public static void setYmlIgnoreTableNames(List<String> tableNames) {
        log.debug("setIgnoreTableNames tableNames: {}", JSON.toJSONString(tableNames));
        // Appends instead of replacing and ignores null or empty input, so repeated calls
        // accumulate names.
        if (CollectionUtil.isNotEmpty(tableNames)) {
            YML_IGNORE_TABLE_NAMES.addAll(tableNames);
        }
    }

    public static List<String> getYmlIgnoreTableNames() {
        // Returns the live static list, not a copy, so a caller that changes it affects every
        // thread.
        return YML_IGNORE_TABLE_NAMES;
    }

    public static void setYmlIncludeTableNames(List<String> tableNames) {
        log.debug("setYmlIncludeTableNames tableNames: {}", JSON.toJSONString(tableNames));
        if (CollectionUtil.isNotEmpty(tableNames)) {
            YML_INCLUDE_TABLE_NAMES.addAll(tableNames);
        }
    }

    public static List<String> getYmlIncludeTableNames() {
        return YML_INCLUDE_TABLE_NAMES;
    }


    public static void setAopIgnoreTableNames(List<String> tableNames) {
        log.debug("setAopIgnoreTableNames tableNames: {}", JSON.toJSONString(tableNames));
        // Stores the reference as given; passing null means no per-call ignore list is applied.
        AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.set(tableNames);
    }

    public static List<String> getAopIgnoreTableNames() {
        return AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.get();
    }

    public static void setAopIncludeTableNames(List<String> tableNames) {
        log.debug("setAopIncludeTableNames tableNames: {}", JSON.toJSONString(tableNames));
        AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.set(tableNames);
    }

    public static List<String> getAopIncludeTableNames() {
        return AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.get();
    }


    /**
     * Removes every thread-local this class keeps, but not the startup ignore and include lists.
     */
    public static void clearDataScope() {
        MAIN_TABLE_NAME_THREAD_LOCAL.remove();
        SELECT_SQL_THREAD_LOCAL.remove();
        DATA_SCOPE_CONTEXT_THREAD_LOCAL.remove();
        AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.remove();
        AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.remove();
    }


    private static String getColumnName(String mainTableName, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append(mainTableName)
                .append(".")
                .append(columnName)
                .append(" ");
        return sb.toString();
    }


    /**
     * Returns null when no filtering applies, or a list of conditions, one per scope that has its
     * id in the context and its column configured. An empty list is possible when none has.
     */
    public static List<Expression> getSqlSegment() {
        // 获取到权限数据范围
        DataPermsContext context = getDataScope();
        // No context on this thread means the statement is left unfiltered.
        if (ObjectUtil.isNull(context)) {
            return null;
        }
        // 获取权限类型
        List<DataPermsEnum> lstPerms = context.getDataScope();
        if (CollectionUtil.isEmpty(lstPerms) || lstPerms.contains(DataPermsEnum.ADMIN)) {
            // 无权限类型或管理员，跳过数据权限过滤
            return null;
        } else {
            // The main table is consumed here even if a later check returns null, so the caller
            // must set it again for the next statement.
            MainTable mainTable = getMainTable();
            log.debug("getSqlSegment mainTable: {}", JSON.toJSONString(mainTable));
            if (ObjectUtil.isNull(mainTable) || StrUtil.isEmpty(mainTable.getTableName())) {
                return null;
            }

            // AOP忽略列表
            List<String> aopIgnoreTableNames = getAopIgnoreTableNames();
            // A table must pass all four checks in turn: per-call ignore, startup ignore, per-call
            // include, startup include. Ignore wins, so with ignore [sys_log] and include
            // [sys_user, sys_log], sys_log returns null, sys_user goes on to build conditions, and
            // sys_dept returns null because it is in neither include list.
            if (CollectionUtil.isNotEmpty(aopIgnoreTableNames)) {
                if (aopIgnoreTableNames.contains(mainTable.getTableName())) {
                    return null;
                }
            }

            // yml忽略列表
            List<String> ymlIgnoreTableNames = getYmlIgnoreTableNames();
            if (CollectionUtil.isNotEmpty(ymlIgnoreTableNames)) {
                if (ymlIgnoreTableNames.contains(mainTable.getTableName())) {
                    return null;
                }
            }

            // aop包含的特定表，不包含都跳过
            List<String> aopIncludeTableNames = getAopIncludeTableNames();
            if (CollectionUtil.isNotEmpty(aopIncludeTableNames)) {
                if (!aopIncludeTableNames.contains(mainTable.getTableName())) {
                    return null;
                }
            }

            // yml包含的特定表，不包含都跳过
            List<String> ymlIncludeTableNames = getYmlIncludeTableNames();
            if (CollectionUtil.isNotEmpty(ymlIncludeTableNames)) {
                if (!ymlIncludeTableNames.contains(mainTable.getTableName())) {
                    return null;
                }
            }

            if (ObjectUtil.isNull(context)) {
                return null;
            }
            if (CollectionUtil.isEmpty(context.getDataScope())) {
                return null;
            }

            // 如果有本级部门信息，则忽略同及下级信息
            if (context.getDataScope().contains(DataPermsEnum.DEPT_ONLY)) {
                context.getDataScope().remove(DataPermsEnum.DEPT_SUBS);
                context.getDataScope().remove(DataPermsEnum.DEPT_ALL);
            }
            // 如果有本级机构信息，则忽略同及下级信息
            if (context.getDataScope().contains(DataPermsEnum.CMPY_ONLY)) {
                context.getDataScope().remove(DataPermsEnum.CMPY_SUBS);
                context.getDataScope().remove(DataPermsEnum.CMPY_ALL);
            }

            log.debug("getSqlSegment datascope: {}", JSON.toJSONString(context.getDataScope()));

            // 构建权限子树
            List<Expression> lstExp = new ArrayList<>();
            // Each scope adds at most one condition. A scope whose id is absent from the context,
            // or whose column is not configured, adds none, and ADMIN never reaches here because
            // it returned null above.
            for (DataPermsEnum scope : lstPerms) {
                if (ObjectUtil.isNull(scope)) {
                    continue;
                }
                Expression exp = null;
                switch (scope) {
                    case PLAT:
                        if (ObjectUtil.isNotNull(context.getTenantId())) {
                            exp = buildEquals(mainTable, DataPermsCloumnEnum.TENANT_ID.getCloumnName(), context.getTenantId());
                        }
                        break;
                    case OWNR:
                        // 只作用于上下文指定创建者的数据
                        if (ObjectUtil.isNotNull(context.getCreateById())) {
                            exp = buildEquals(mainTable, DataPermsCloumnEnum.CREATE_BY_ID.getCloumnName(), context.getCreateById());
                        }
                        break;
                    // ID 从上下文里获取
                    case DEPT_ONLY:
                        if (ObjectUtil.isNotNull(context.getDepartmentId())) {
                            exp = buildEquals(mainTable, DataPermsCloumnEnum.DEPARTMENT_ID.getCloumnName(), context.getDepartmentId());
                        }
                        break;
                    case DEPT_SUBS:
                        // The IN cases require a non-empty id list, so buildIn never receives an
                        // empty list.
                        if (CollectionUtil.isNotEmpty(context.getSubDepartmentIds())) {
                            exp = buildIn(mainTable, DataPermsCloumnEnum.DEPARTMENT_ID.getCloumnName(), context.getSubDepartmentIds());
                        }
                        break;
                    case DEPT_ALL:
                        if (CollectionUtil.isNotEmpty(context.getAllDepartmentIds())) {
                            exp = buildIn(mainTable, DataPermsCloumnEnum.DEPARTMENT_ID.getCloumnName(), context.getAllDepartmentIds());
                        }
                        break;
                    case CMPY_ONLY:
                        if (ObjectUtil.isNotNull(context.getCompanyId())) {
                            exp = buildEquals(mainTable, DataPermsCloumnEnum.COMPANY_ID.getCloumnName(), context.getCompanyId());
                        }
                        break;
                    case CMPY_SUBS:
                        if (CollectionUtil.isNotEmpty(context.getSubCompanyIds())) {
                            exp = buildIn(mainTable, DataPermsCloumnEnum.COMPANY_ID.getCloumnName(), context.getSubCompanyIds());
                        }
                        break;
                    case CMPY_ALL:
                        if (CollectionUtil.isNotEmpty(context.getAllCompanyIds())) {
                            exp = buildIn(mainTable, DataPermsCloumnEnum.COMPANY_ID.getCloumnName(), context.getAllCompanyIds());
                        }
                        break;
                    default:
                        break;
                }
                log.debug("getSqlSegment exp: {}", exp);
                if (ObjectUtil.isNotNull(exp)) {
                    lstExp.add(exp);
                }
            }
            log.debug("getSqlSegment lstExp: {}", JSON.toJSONString(lstExp));
            return lstExp;
        }
    }


    /**
     * 构建等于表达式
     */
    private static Expression buildEquals(MainTable table, String column, Object value) {
        // A column that was never configured gives no condition.
        if (!DataPermsCloumnEnum.cloumnExist(column)) {
            return null;
        }
        // The alias wins over the table name so the condition matches how the statement refers to
        // the table; for table sys_user without an alias, column dept_id and value 12, the text is
        // sys_user.dept_id = 12.
        String prefix = (table.getAliasName() != null) ?
                table.getAliasName() : table.getTableName();
        try {
            // The value is inserted as its toString text and then parsed back into an expression;
            // a parse failure is rethrown unchecked to the caller.
            return CCJSqlParserUtil.parseCondExpression(
                    String.format("%s.%s = %s", prefix, column, value));
        } catch (JSQLParserException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 构建IN表达式
     */
    private static Expression buildIn(MainTable table, String column, List<?> values) {
        if (!DataPermsCloumnEnum.cloumnExist(column)) {
            return null;
        }
        // Ids are joined with commas, so [3, 5, 8] under alias u and column company_id give
        // u.company_id IN (3,5,8).
        String inValues = values.stream()
                .map(Object::toString)
                .collect(Collectors.joining(","));

        String prefix = (table.getAliasName() != null) ?
                table.getAliasName() : table.getTableName();
        try {
            return CCJSqlParserUtil.parseCondExpression(
                    String.format("%s.%s IN (%s)", prefix, column, inValues));
        } catch (JSQLParserException e) {
            throw new RuntimeException(e);
        }
    }


}
