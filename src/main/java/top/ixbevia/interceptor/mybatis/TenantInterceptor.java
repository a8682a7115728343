/*
 * Supplies MyBatis-Plus tenant-line settings from TenantHolder: the tenant value to compare, the
 * column name, and a per-table decision on whether to skip the tenant condition. ignoreTable
 * checks its rules in a fixed order and the first match wins, so ignore lists override include
 * lists and thread-level lists are consulted before configuration lists.
 */
package top.ixbevia.interceptor.mybatis;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;

import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.holder.TenantHolder;

public class TenantInterceptor implements TenantLineHandler {
    private final static Logger log = LoggerFactory.getLogger(TenantInterceptor.class);

    /**
     * Maps a missing thread tenant id to SQL NULL instead of returning null, so the handler always
     * receives an expression.
     */
    @Override
    public Expression getTenantId() {
        Long tenantId = TenantHolder.getTenantId();
        log.info("getTenantId tenantId: {}", tenantId);
        // 判断是否不为空，不为空构建 LongValue, 否则构建 NullValue
        if (ObjectUtil.isNotNull(tenantId)) {
            return new LongValue(tenantId);
        }
        return new NullValue();
    }

    @Override
    public String getTenantIdColumn() {
        return TenantHolder.getTenantColumnName();
    }

    /**
     * Returns true to skip the tenant condition for this table. Example: with AOP include
     * ["order"] and "order" also in the YML ignore list, table "order" is skipped because the YML
     * ignore check runs first, and table "user" is skipped because it is not in the include list.
     * Matching uses exact, case-sensitive string equality.
     */
    @Override
    public boolean ignoreTable(String mainTableName) {
        log.info("ignoreTable mainTableName: {}", mainTableName);
        // 判断是否已存在tenantID字段，存在不忽略租户id
        if (!DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.TENANT_ID)) {
            return true;
        }
        // 主表名称为空忽略
        if (ObjectUtil.isNull(mainTableName)) {
            return true;
        }
        // aop忽略表名
        List<String> aopIgnoreTableNames = TenantHolder.getAopIgnoreTableNames();
        log.info("ignoreTable aopIgnoreTableNames: {}", JSON.toJSONString(aopIgnoreTableNames));
        // aop忽略表名不为空，包含主表名则忽略
        if (CollectionUtil.isNotEmpty(aopIgnoreTableNames) && aopIgnoreTableNames.contains(mainTableName)) {
            return true;
        }
        // 配置文件忽略表名 判断主表名包含忽略
        List<String> ymlIgnoreTableNames = TenantHolder.getYmlIgnoreTableNames();
        log.info("ignoreTable ymlIgnoreTableNames: {}", JSON.toJSONString(ymlIgnoreTableNames));
        if (CollectionUtil.isNotEmpty(ymlIgnoreTableNames) && ymlIgnoreTableNames.contains(mainTableName)) {
            return true;
        }
        // aop包含表名 判断主表名不包含忽略
        List<String> aopIncludeTableNames = TenantHolder.getAopIncludeTableNames();
        log.info("ignoreTable aopIncludeTableNames: {}", JSON.toJSONString(aopIncludeTableNames));
        // An empty or null include list means no restriction; only a non-empty list limits
        // filtering to the tables it names.
        if (CollectionUtil.isNotEmpty(aopIncludeTableNames) && !aopIncludeTableNames.contains(mainTableName)) {
            return true;
        }
        // 配置文件包含表名 判断主表名不包含忽略
        List<String> ymlIncludeTableNames = TenantHolder.getYmlIncludeTableNames();
        log.info("ignoreTable ymlIncludeTableNames: {}", JSON.toJSONString(ymlIncludeTableNames));
        if (CollectionUtil.isNotEmpty(ymlIncludeTableNames) && !ymlIncludeTableNames.contains(mainTableName)) {
            return true;
        }
        // 租户id不为空不忽略
        Long tenantId = TenantHolder.getTenantId();
        log.info("ignoreTable tenantId: {}", tenantId);
        // Even a table that passes every list check is skipped when the current thread has no
        // tenant id.
        if (ObjectUtil.isNull(tenantId)) {
            return true;
        }
        log.info("ignoreTable: {}", "false");
        return false;
    }
}
