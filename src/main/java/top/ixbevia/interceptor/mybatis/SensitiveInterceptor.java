/*
 * Masks string fields marked with FieldSensitive in MyBatis query results, but only when the
 * thread-bound flag from SensitiveHolder is true. intercept reads that flag, lets the result-set
 * handler build the mapped objects, and then passes each element of an ArrayList result (or a
 * non-list result as a whole) to sensitive. sensitive gathers the declared fields of the object's
 * class and its direct superclass. It overwrites each annotated String value in place with the
 * output of hutool's DesensitizedUtil for the annotation's type.
 */
package top.ixbevia.interceptor.mybatis;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.ObjectUtil;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ixbevia.interceptor.aop.FieldSensitive;
import top.ixbevia.interceptor.holder.SensitiveHolder;
import top.ixbevia.interceptor.utils.AspectUtil;

/**
 *
 * <p> 脱敏拦截器
 */
@Intercepts({@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})})
public class SensitiveInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(SensitiveInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The flag is read before proceed, so the value in force when the query started decides
        // masking.
        Boolean sensitive = SensitiveHolder.getSensitive();

        Object resultObject = invocation.proceed();
        // A null flag counts as off; the isNotNull check also keeps the Boolean from failing on
        // unboxing.
        if (ObjectUtil.isNotNull(sensitive) && sensitive && ObjectUtil.isNotNull(resultObject)) {
            // Only an ArrayList is iterated; any other result, including other List types, goes to
            // the else branch as one object.
            if (resultObject instanceof ArrayList) {
                ArrayList resultList = (ArrayList) resultObject;
                if (CollectionUtil.isNotEmpty(resultList)) {
                    for (Object result : resultList) {
                        sensitive(result);
                    }
                }
            } else {
                sensitive(resultObject);
            }
        }
        return resultObject;
    }

    // Lets the checked IllegalAccessException from field get and set escape unchecked, so it
    // propagates out of intercept.
    @SneakyThrows
    private void sensitive(Object result) {
        // java包下的类不处理
        if (AspectUtil.isJavaLang(result)) {
            return;
        }
        // 处理自定义的类
        List<Field> lstField = new ArrayList<>();
        // 1. 获取自定义的类信息
        Class<?> clazz = result.getClass();
        if (ObjectUtil.isNotNull(clazz)) {
            Field[] clazzFields = clazz.getDeclaredFields();
            lstField.addAll(Arrays.asList(clazzFields));

            // 获取父类字段
            Class<?> superClazz = clazz.getSuperclass();
            // Only the immediate superclass is scanned, so annotated fields declared higher in the
            // hierarchy are not masked.
            if (ObjectUtil.isNotNull(superClazz)) {
                Field[] superFields = superClazz.getDeclaredFields();
                lstField.addAll(Arrays.asList(superFields));
            }
        }
        if (CollectionUtil.isEmpty(lstField)) {
            return;
        }
        // 2. 处理字段上使用注解的字段
        for (Field field : lstField) {
            FieldSensitive sensitiveAnnotation = field.getDeclaredAnnotation(FieldSensitive.class);
            if (ObjectUtil.isNotNull(sensitiveAnnotation)) {
                // Needed because the annotated fields are usually private; without it get and set
                // would throw.
                field.setAccessible(true);
                Object obj = field.get(result);
                // Null values and non-String types fail this check and are left unchanged.
                if (obj instanceof String) {
                    String value = (String) obj;
                    value = DesensitizedUtil.desensitized(value, sensitiveAnnotation.type());
                    log.debug("sensitive val: {}", value);
                    field.set(result, value);
                }
            }
        }
    }
}
