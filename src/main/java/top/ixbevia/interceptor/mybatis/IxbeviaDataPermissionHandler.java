package top.ixbevia.interceptor.mybatis;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.plugins.handler.DataPermissionHandler;

import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ixbevia.interceptor.enums.DataPermsEnum;
import top.ixbevia.interceptor.holder.DataPermsHolder;
import top.ixbevia.interceptor.pojo.DataPermsContext;
import top.ixbevia.interceptor.pojo.MainTable;

/**
 * <p>数据权限管理类
 */
public class IxbeviaDataPermissionHandler implements DataPermissionHandler {

    private static final Logger log = LoggerFactory.getLogger(IxbeviaDataPermissionHandler.class);

    /**
     * getSqlSegment
     * @param where where
     * @return Expression
     */
    @Override
    public Expression getSqlSegment(Expression where, String mappedStatementId) {
        // Any failure is rethrown rather than swallowed, so a query never runs without its
        // permission filter. The finally block drops this statement's held SQL on every path,
        // including the early returns; the method's scope stays until the aspect clears it.
        try {
            // 1. 获取当前数据权限上下文
            DataPermsContext context = DataPermsHolder.getDataScope();
            // With no permission context, the statement runs unfiltered.
            if (ObjectUtil.isNull(context)) {
                return where;
            }

            List<DataPermsEnum> lstPerms = context.getDataScope();

            // 2. 如果不需要过滤数据范围或者是超级管理员，则不添加条件
            if (CollectionUtil.isEmpty(lstPerms) || lstPerms.contains(DataPermsEnum.ADMIN)) {
                return where;
            }

            // 3. 根据SQL语义，构建 jsqlparser 解析sql
            String originalSql = DataPermsHolder.getSql();
            if (StrUtil.isEmpty(originalSql)) {
                return where;
            }
            // The cast assumes the held SQL is a SELECT statement. Any other statement type throws
            // ClassCastException, which the catch block wraps and rethrows.
            Select select = (Select) CCJSqlParserUtil.parse(originalSql);

            // 获取真实的表名（包含别名处理）
            MainTable mainTable = parseMainTable(select);
            // Unions and selects from subqueries or joins without a plain table have no main
            // table, so they stay unfiltered.
            if (mainTable == null) {
                return where;
            }
            // 4. 根据上下文构建过滤
            DataPermsHolder.setMainTable(mainTable);
            // 获取过滤SQL
            List<Expression> conditions = DataPermsHolder.getSqlSegment();
            log.debug("getSqlSegment conditions: {}", JSON.toJSONString(conditions));

            if (CollectionUtil.isEmpty(conditions)) {
                return where;
            }

            // Each condition is ANDed onto the original where in list order, starting from where
            // itself. When where is null, the first condition becomes the root. An OR where and
            // each added condition are wrapped in parentheses so that no OR can escape.
            Expression reduce = conditions.stream().reduce(where, this::andCombine);
            log.debug("getSqlSegment reduce: {}", reduce.toString());

            return reduce;
        } catch (Exception e) {
            // 异常要处理，不能简单的返回，否则将使用默认的sql返回
            throw new RuntimeException("Data permission process failed", e);
        } finally {
            // 清理本条语句的SQL
            DataPermsHolder.setSql(null);
        }
    }

    /**
     * 解析主表信息（兼容别名）
     * @param select sql
     * @return MainTable
     */
    private MainTable parseMainTable(Select select) {
        // Only a plain single SELECT is handled, and only its FROM item is inspected. Joined
        // tables get no alias handling here.
        SelectBody selectBody = select.getSelectBody();
        if (!(selectBody instanceof PlainSelect)) {
            return null;
        }

        PlainSelect plainSelect = (PlainSelect) selectBody;
        // 主表
        FromItem fromItem = plainSelect.getFromItem();
        if (!(fromItem instanceof Table)) {
            return null;
        }

        Table table = (Table) fromItem;
        MainTable mainTable = new MainTable();
        // Backticks are stripped, so a FROM clause naming `t_user` yields the table name t_user.
        // The alias stays null when none is written.
        mainTable.setTableName(table.getName().replaceAll("`", ""));
        mainTable.setAliasName(table.getAlias() != null ? table.getAlias().getName() : null);
        return mainTable;
    }

    /**
     * AND 合并方法
     * @param exist 已存在
     * @param newExpr newExpr
     */
    private Expression andCombine(Expression exist, Expression newExpr) {
        // This is only reached with the incoming where as the seed, because the conditions
        // themselves are not null-checked.
        if (exist == null) {
            return newExpr;
        }
        // 包裹括号确保逻辑优先级
        return new AndExpression(exist instanceof OrExpression ? new Parenthesis(exist) : exist, new Parenthesis(newExpr));
    }

}
