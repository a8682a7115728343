package top.ixbevia.interceptor.mybatis;

import com.baomidou.mybatisplus.extension.plugins.handler.MultiDataPermissionHandler;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Table;

import top.ixbevia.interceptor.holder.DataScopeHolder;

/**
 * DataScope data permission handler: for each table of the statement, hands its name and alias
 * (the name when it has none) to DataScopeHolder and returns only the condition to add, or null.
 */
public class DataScopeInterceptor implements MultiDataPermissionHandler {

    @Override
    public Expression getSqlSegment(Table table, Expression where, String mappedStatementId) {
        // Set per table before the holder builds the segment, so each condition carries this
        // table's prefix, e.g. e.dept_id.
        DataScopeHolder.setMainTableName(table.getName());
        DataScopeHolder.setMainTable(table.getAlias() != null ? table.getAlias().getName() : table.getName());
        // Passing null yields only the new condition. Null comes back for ADMIN, PLAT, an ignored
        // table or an unnamed column.
        return DataScopeHolder.getSqlSegment(null);
    }
}
