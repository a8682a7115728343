/*
 * Keeps per-thread data-permission state and turns it into extra SQL WHERE conditions built as
 * jsqlparser expressions. Callers put the context, the main table name and alias, and optional
 * per-call ignore/include table lists on the current thread. getSqlSegment then reads them,
 * decides whether the main table is filtered, and ANDs one column condition per granted scope onto
 * the given where. The table name and alias getters clear their value on read, so each set is used
 * once. The YML ignore/include lists are static and shared by all threads, while everything else
 * is thread-local and is dropped by clearDataScope.
 */
package top.ixbevia.interceptor.holder;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.schema.Column;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.enums.DataPermsScopeEnum;
import top.ixbevia.interceptor.pojo.DataScopeContext;

public class DataScopeHolder {
    private static final Logger log = LoggerFactory.getLogger(DataScopeHolder.class);

    /**
     * Holds the current thread's granted scopes plus the creator, department and company ids that
     * getSqlSegment turns into conditions.
     */
    private static final ThreadLocal<DataScopeContext> DATA_SCOPE_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Alias that qualifies every generated column, e.g. t in t.department_id; cleared when
     * getMainTable reads it.
     */
    private static final ThreadLocal<String> MAIN_TABLE_ALIA_NAME_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Name checked against the ignore/include lists; cleared when getMainTableName reads it, and
     * an empty value turns filtering off.
     */
    private static final ThreadLocal<String> MAIN_TABLE_NAME_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Static and shared by every thread; only ever appended to, and not reset by clearDataScope.
     */
    private static final List<String> YML_IGNORE_TABLE_NAMES = new ArrayList<>();

    /**
     * Same lifetime as the YML ignore list; when non-empty it acts as an allow-list in
     * getSqlSegment.
     */
    private static final List<String> YML_INCLUDE_TABLE_NAMES = new ArrayList<>();

    /**
     * Per-thread ignore list, checked before the static YML one.
     */
    private static final ThreadLocal<List<String>> AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Per-thread allow-list, checked before the static YML one.
     */
    private static final ThreadLocal<List<String>> AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * 当前线程设置 线程dataScopeContext 数据权限上下文
     *
     * @param context dataScopeContext 数据权限上下文
     */
    public static void setDataScope(DataScopeContext context) {
        log.info("setDataScope context: {}", JSON.toJSONString(context));
        // The context is stored by reference, and getSqlSegment later removes scopes from its
        // collection, so the caller's object is changed too.
        DATA_SCOPE_CONTEXT_THREAD_LOCAL.set(context);
    }

    /**
     * 当前线程获取 线程dataScopeContext 数据权限上下文
     *
     * @return dataScopeContext 数据权限上下文
     */
    public static DataScopeContext getDataScope() {
        DataScopeContext dataScopeContext = DATA_SCOPE_CONTEXT_THREAD_LOCAL.get();
        log.info("getDataScope context: {}", JSON.toJSONString(dataScopeContext));
        return dataScopeContext;
    }

    /**
     * 当前线程设置 线程mainTableAliaName 主表别名
     *
     * @param aliasName mainTableAliaName 主表别名
     */
    public static void setMainTable(String aliasName) {
        log.info("setMainTable aliaName: {}", aliasName);
        MAIN_TABLE_ALIA_NAME_THREAD_LOCAL.set(aliasName);
    }

    /**
     * 当前线程获取 线程mainTableAliaName 主表别名（获取后清除）
     *
     * @return mainTableAliaName 主表别名
     */
    public static String getMainTable() {
        String aliasName = MAIN_TABLE_ALIA_NAME_THREAD_LOCAL.get();
        log.info("getMainTable aliaName: {}", aliasName);
        // Removed after reading, so a second call without a new setMainTable returns null.
        MAIN_TABLE_ALIA_NAME_THREAD_LOCAL.remove();
        return aliasName;
    }

    /**
     * 当前线程设置 线程mainTableName 主表名
     *
     * @param tableName mainTableName 主表名
     */
    public static void setMainTableName(String tableName) {
        log.info("setMainTable tableName: {}", tableName);
        MAIN_TABLE_NAME_THREAD_LOCAL.set(tableName);
    }

    /**
     * 当前线程获取 线程mainTableName 主表名（获取后清除）
     *
     * @return mainTableName 主表名
     */
    public static String getMainTableName() {
        String tableName = MAIN_TABLE_NAME_THREAD_LOCAL.get();
        log.info("getMainTable tableName: {}", tableName);
        // Removed after reading, so a second getSqlSegment without a new setMainTableName finds no
        // name and returns where unchanged.
        MAIN_TABLE_NAME_THREAD_LOCAL.remove();
        return tableName;
    }

    /**
     * 设置yml配置中的忽略表名 yml_ignore_table_names 配置表名
     *
     * @param tableNames yml_ignore_table_names 配置表名
     */
    public static void setYmlIgnoreTableNames(List<String> tableNames) {
        log.info("setIgnoreTableNames tableNames: {}", JSON.toJSONString(tableNames));
        if (CollectionUtil.isNotEmpty(tableNames)) {
            // Appends instead of replacing, so repeated calls accumulate and duplicates are kept;
            // a null or empty list adds nothing.
            YML_IGNORE_TABLE_NAMES.addAll(tableNames);
        }
    }

    /**
     * 获取yml配置中的忽略表名 yml_ignore_table_names 配置表名
     *
     * @return yml_ignore_table_names 配置表名
     */
    public static List<String> getYmlIgnoreTableNames() {
        // Returns the live shared list, so any change the caller makes is seen by every thread.
        return YML_IGNORE_TABLE_NAMES;
    }

    /**
     * 设置yml配置中的包含表名 yml_include_table_names 配置表名
     *
     * @param tableNames yml_include_table_names 配置表名
     */
    public static void setYmlIncludeTableNames(List<String> tableNames) {
        log.info("setYmlIncludeTableNames tableNames: {}", JSON.toJSONString(tableNames));
        if (CollectionUtil.isNotEmpty(tableNames)) {
            // Appends like the ignore setter, so repeated calls widen the allow-list.
            YML_INCLUDE_TABLE_NAMES.addAll(tableNames);
        }
    }

    /**
     * 获取yml配置中的包含表名 yml_include_table_names 配置表名
     *
     * @return yml_include_table_names 配置表名
     */
    public static List<String> getYmlIncludeTableNames() {
        return YML_INCLUDE_TABLE_NAMES;
    }

    /**
     * 设置忽略表名
     *
     * @param tableNames ignore_table_names 配置表名
     */
    public static void setAopIgnoreTableNames(List<String> tableNames) {
        log.info("setAopIgnoreTableNames tableNames: {}", JSON.toJSONString(tableNames));
        // Stored as given; a null or empty list turns this check off.
        AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.set(tableNames);
    }

    /**
     * 获取忽略表名
     *
     * @return ignore_table_names 配置表名
     */
    public static List<String> getAopIgnoreTableNames() {
        return AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.get();
    }

    /**
     * 设置包含表名
     *
     * @param tableNames include_table_names 配置表名
     */
    public static void setAopIncludeTableNames(List<String> tableNames) {
        log.info("setAopIncludeTableNames tableNames: {}", JSON.toJSONString(tableNames));
        // Stored as given; a null or empty list means no per-thread allow-list.
        AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.set(tableNames);
    }

    /**
     * 获取包含表名
     *
     * @return include_table_names 配置表名
     */
    public static List<String> getAopIncludeTableNames() {
        return AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.get();
    }

    /**
     * 当前线程清除 数据权限上下文、主表信息及忽略/包含表名
     */
    public static void clearDataScope() {
        // The static YML lists are not touched here and stay for later calls.
        MAIN_TABLE_ALIA_NAME_THREAD_LOCAL.remove();
        MAIN_TABLE_NAME_THREAD_LOCAL.remove();
        DATA_SCOPE_CONTEXT_THREAD_LOCAL.remove();
        AOP_IGNORE_TABLE_NAMES_THREAD_LOCAL.remove();
        AOP_INCLUDE_TABLE_NAMES_THREAD_LOCAL.remove();
    }

    /**
     * Single-id form: wraps the id in a one-element list and passes index 0, so any condition it
     * adds is an equality, e.g. t.create_by_id = 10.
     */
    private static Expression getSubExpression(DataPermsScopeEnum scopeEnum,
                                               Expression where,
                                               String mainTableAliasName,
                                               String columnName,
                                               Long id) {
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        return getSubExpression(scopeEnum, where, mainTableAliasName, columnName, ids, 0);
    }

    /**
     * List form: passes a null index, letting the list size choose between = and IN.
     */
    private static Expression getSubExpression(DataPermsScopeEnum scopeEnum,
                                               Expression where,
                                               String mainTableAliasName,
                                               String columnName,
                                               List<Long> ids) {
        return getSubExpression(scopeEnum, where, mainTableAliasName, columnName, ids, null);
    }

    private static Expression getSubExpression(DataPermsScopeEnum scopeEnum,
                                               Expression where,
                                               String mainTableAliasName,
                                               String columnName,
                                               List<Long> ids,
                                               Integer index) {
        // Empty or null ids, or a column that was never configured, leave where unchanged, so no
        // condition is added.
        if (CollectionUtil.isEmpty(ids) || !DataPermsCloumnEnum.cloumnExist(columnName)) {
            return where;
        }

        // A one-element list is treated like a single id, so [5] gives = 5 instead of IN (5).
        if (ObjectUtil.isNull(index) && 1 == ids.size()) {
            index = 0;
        }

        // Qualifies the column with the alias, a dot and a trailing space, e.g. alias t and
        // department_id give "t.department_id ".
        columnName = getColumnName(mainTableAliasName, columnName);
        Expression exp = null;
        // Only index 0 selects equality on the first id. Any other index, or null with several
        // ids, builds IN over all ids, e.g. [3, 7] gives t.department_id IN (3, 7).
        if (ObjectUtil.isNotNull(index) && index.equals(0)) {
            exp = getEqualLong(columnName, ids.get(0));
        } else {
            exp = getInLongList(columnName, ids);
        }

        if (ObjectUtil.isNotNull(exp)) {
            if (ObjectUtil.isNotNull(where)) {
                // The new condition is ANDed to the right of the existing where, which is put in
                // parentheses when it is an OR, e.g. (a OR b) AND t.dept_id = 5.
                AndExpression andExpression = new AndExpression();
                andExpression.setLeftExpression(where instanceof OrExpression ? new Parenthesis(where) : where);
                andExpression.setRightExpression(exp);
                return andExpression;
            } else {
                return exp;
            }
        } else {
            return where;
        }
    }

    private static EqualsTo getEqualLong(String columnName, Long value) {
        EqualsTo equalsTo = new EqualsTo();
        // The whole qualified name is passed as one Column name, with the number as a LongValue on
        // the right.
        equalsTo.setLeftExpression(new Column(columnName));
        equalsTo.setRightExpression(new LongValue(value));
        return equalsTo;
    }

    private static InExpression getInLongList(String columnName, List<Long> ids) {
        // Each id becomes a LongValue in list order, and duplicates are kept.
        ItemsList itemsList = new ExpressionList(ids.stream().map(LongValue::new).collect(Collectors.toList()));
        return new InExpression(new Column(columnName), itemsList);
    }

    private static EqualsTo getEqualString(String columnName, String value) {
        EqualsTo equalsTo = new EqualsTo();
        equalsTo.setLeftExpression(new Column(columnName));
        equalsTo.setRightExpression(new StringValue(value));
        return equalsTo;
    }

    private static String getColumnName(String mainTableAliasName, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append(mainTableAliasName).append(".").append(columnName).append(" ");
        return sb.toString();
    }

    /**
     * 获取sqlSegment
     *
     * @param where 表达式
     * @return 目标表达式
     */
    public static Expression getSqlSegment(Expression where) {
        // Read first and cleared at once, so the name applies to this call only. If the method
        // returns before getMainTable below, the alias stays set until the next setMainTable or
        // clearDataScope.
        String tableName = DataScopeHolder.getMainTableName();

        if (StrUtil.isEmpty(tableName)) {
            return where;
        }

        // Ignore lists are checked before include lists, so a table named in either ignore list is
        // left unfiltered even when it is also included.
        List<String> aopIgnoreTableNames = DataScopeHolder.getAopIgnoreTableNames();
        if (CollectionUtil.isNotEmpty(aopIgnoreTableNames) && aopIgnoreTableNames.contains(tableName)) {
            return where;
        }

        List<String> ymlIgnoreTableNames = DataScopeHolder.getYmlIgnoreTableNames();
        if (CollectionUtil.isNotEmpty(ymlIgnoreTableNames) && ymlIgnoreTableNames.contains(tableName)) {
            return where;
        }

        // A non-empty include list is an allow-list, and when both are set the table must be in
        // both, e.g. AOP [a, b] with YML [b] filters only b.
        List<String> aopIncludeTableNames = DataScopeHolder.getAopIncludeTableNames();
        if (CollectionUtil.isNotEmpty(aopIncludeTableNames) && !aopIncludeTableNames.contains(tableName)) {
            return where;
        }

        List<String> ymlIncludeTableNames = DataScopeHolder.getYmlIncludeTableNames();
        if (CollectionUtil.isNotEmpty(ymlIncludeTableNames) && !ymlIncludeTableNames.contains(tableName)) {
            return where;
        }

        DataScopeContext dataScopeContext = DataScopeHolder.getDataScope();
        log.debug("getSqlSegment dataScopeContext: {}", JSON.toJSONString(dataScopeContext));

        // With no context or no granted scopes, no restriction is added.
        if (ObjectUtil.isNull(dataScopeContext)) {
            return where;
        }

        if (CollectionUtil.isEmpty(dataScopeContext.getDataScope())) {
            return where;
        }

        // Read only after every skip check has passed, and cleared by the read.
        String mainTableAliasName = getMainTable();
        log.info("getSqlSegment mainTableName: {}", mainTableAliasName);

        Expression exp = where;
        // A narrower department scope drops the wider ones, so DEPT_ONLY with DEPT_SUBS gives only
        // the single-department equality. The removal changes the context's own collection, so it
        // stays for later calls on this thread that use the same context.
        if (dataScopeContext.getDataScope().contains(DataPermsScopeEnum.DEPT_ONLY)) {
            dataScopeContext.getDataScope().remove(DataPermsScopeEnum.DEPT_SUBS);
            dataScopeContext.getDataScope().remove(DataPermsScopeEnum.DEPT_ALL);
        }

        // Same pruning for company scopes, done before the loop so the collection is not changed
        // while it is iterated.
        if (dataScopeContext.getDataScope().contains(DataPermsScopeEnum.CMPY_ONLY)) {
            dataScopeContext.getDataScope().remove(DataPermsScopeEnum.CMPY_SUBS);
            dataScopeContext.getDataScope().remove(DataPermsScopeEnum.CMPY_ALL);
        }

        log.info("getSqlSegment datascope: {}", JSON.toJSONString(dataScopeContext.getDataScope()));

        for (DataPermsScopeEnum scope : dataScopeContext.getDataScope()) {
            // ADMIN and PLAT add no condition, so if they are the only scopes, where comes back
            // unchanged.
            if (DataPermsScopeEnum.ADMIN.equals(scope) || DataPermsScopeEnum.PLAT.equals(scope)) {
                continue;
            }
            // Arrow cases do not fall through. Each scope ANDs its own condition onto exp in the
            // collection's iteration order, so scopes narrow together, e.g. OWNR then DEPT_ONLY
            // give where AND t.create_by_id = 10 AND t.department_id = 5. A scope whose id is null
            // or whose list is empty is skipped.
            switch (scope) {
                case OWNR -> {
                    if (ObjectUtil.isNotNull(dataScopeContext.getCreateById())) {
                        exp = getSubExpression(DataPermsScopeEnum.OWNR,
                                exp,
                                mainTableAliasName,
                                DataPermsCloumnEnum.CREATE_BY_ID.getCloumnName(),
                                dataScopeContext.getCreateById());
                    }
                }
                case DEPT_ONLY -> {
                    if (ObjectUtil.isNotNull(dataScopeContext.getDepartmentId())) {
                        exp = getSubExpression(DataPermsScopeEnum.DEPT_ONLY,
                                exp,
                                mainTableAliasName,
                                DataPermsCloumnEnum.DEPARTMENT_ID.getCloumnName(),
                                dataScopeContext.getDepartmentId());
                    }
                }
                // DEPT_SUBS and DEPT_ALL both read departmentIds, so the context's list alone
                // decides which departments they cover.
                case DEPT_SUBS -> {
                    if (CollectionUtil.isNotEmpty(dataScopeContext.getDepartmentIds())) {
                        exp = getSubExpression(DataPermsScopeEnum.DEPT_SUBS,
                                exp,
                                mainTableAliasName,
                                DataPermsCloumnEnum.DEPARTMENT_ID.getCloumnName(),
                                dataScopeContext.getDepartmentIds());
                    }
                }
                case DEPT_ALL -> {
                    if (CollectionUtil.isNotEmpty(dataScopeContext.getDepartmentIds())) {
                        exp = getSubExpression(DataPermsScopeEnum.DEPT_ALL,
                                exp,
                                mainTableAliasName,
                                DataPermsCloumnEnum.DEPARTMENT_ID.getCloumnName(),
                                dataScopeContext.getDepartmentIds());
                    }
                }
                case CMPY_ONLY -> {
                    if (ObjectUtil.isNotNull(dataScopeContext.getCompanyId())) {
                        exp = getSubExpression(DataPermsScopeEnum.CMPY_ONLY,
                                exp,
                                mainTableAliasName,
                                DataPermsCloumnEnum.COMPANY_ID.getCloumnName(),
                                dataScopeContext.getCompanyId());
                    }
                }
                // Like the department pair, both wider company scopes read the same companyIds
                // list.
                case CMPY_SUBS -> {
                    if (CollectionUtil.isNotEmpty(dataScopeContext.getCompanyIds())) {
                        exp = getSubExpression(DataPermsScopeEnum.CMPY_SUBS,
                                exp,
                                mainTableAliasName,
                                DataPermsCloumnEnum.COMPANY_ID.getCloumnName(),
                                dataScopeContext.getCompanyIds());
                    }
                }
                case CMPY_ALL -> {
                    if (CollectionUtil.isNotEmpty(dataScopeContext.getCompanyIds())) {
                        exp = getSubExpression(DataPermsScopeEnum.CMPY_ALL,
                                exp,
                                mainTableAliasName,
                                DataPermsCloumnEnum.COMPANY_ID.getCloumnName(),
                                dataScopeContext.getCompanyIds());
                    }
                }
            }
        }
        log.info("getSqlSegment exp: {}", exp);
        // Returns the original where object when nothing was added; otherwise it returns a new
        // tree with where, parenthesised if it is an OR, as its leftmost operand.
        return exp;
    }

}
