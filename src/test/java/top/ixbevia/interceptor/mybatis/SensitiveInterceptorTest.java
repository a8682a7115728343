/*
 * Checks that SensitiveInterceptor, wrapped around a stub ResultSetHandler, masks the annotated
 * String fields of returned objects once SensitiveHolder is switched on. This includes fields
 * declared in a superclass. The stub returns one Staff object, so the assertions read its fields
 * after the call through the plugin. The holder is cleared after each test.
 */
package top.ixbevia.interceptor.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.util.DesensitizedUtil;

import java.sql.CallableStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.cursor.Cursor;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import top.ixbevia.interceptor.aop.FieldSensitive;
import top.ixbevia.interceptor.holder.SensitiveHolder;

class SensitiveInterceptorTest {

    static class Person {
        @FieldSensitive(type = DesensitizedUtil.DesensitizedType.MOBILE_PHONE)
        String phone = "13800001111";
    }

    static class Staff extends Person {
        @FieldSensitive(type = DesensitizedUtil.DesensitizedType.CHINESE_NAME)
        String name = "张三丰";
        /**
         * Annotated but a Long, so it is expected to stay unchanged.
         */
        @FieldSensitive
        Long code = 42L;
    }

    @AfterEach
    void clear() {
        SensitiveHolder.clearSensitive();
    }

    @Test
    void superclassFieldsAreMaskedAndNonStringFieldsLeftAlone() throws Exception {
        Staff staff = new Staff();
        ResultSetHandler rows = new ResultSetHandler() {
            @Override
            public <E> List<E> handleResultSets(Statement stmt) {
                // A mutable list holding the one object, whose fields the interceptor changes in
                // place.
                return new ArrayList<>(List.of((E) staff));
            }

            @Override
            public <E> Cursor<E> handleCursorResultSets(Statement stmt) {
                return null;
            }

            @Override
            public void handleOutputParameters(CallableStatement cs) {
            }
        };
        // Masking is switched on in the holder before the call through the plugin proxy.
        SensitiveHolder.setSensitive(true);
        ((ResultSetHandler) new SensitiveInterceptor().plugin(rows)).handleResultSets(null);
        // The phone keeps its first three and last four digits, and the name keeps only its first
        // character.
        assertEquals("138****1111", staff.phone);
        assertEquals("张**", staff.name);
        assertEquals(42L, staff.code);
    }
}
