/*
 * Runs before each MyBatis query and stores the bound statement's SQL text in DataPermsHolder,
 * where the data permission handler reads it to find the main table and its alias. It changes
 * neither the statement nor its parameters.
 */
package top.ixbevia.interceptor.mybatis;

import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

import top.ixbevia.interceptor.holder.DataPermsHolder;

/**
 * <p> 查询SQL捕获拦截器: 把每条查询的SQL交给 DataPermsHolder, 供数据权限处理器解析主表
 */
public class SqlCaptureInterceptor implements InnerInterceptor {

    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds,
                            ResultHandler resultHandler, BoundSql boundSql) {
        // Replaces whatever SQL an earlier query stored in the holder.
        DataPermsHolder.setSql(boundSql.getSql());
    }
}
