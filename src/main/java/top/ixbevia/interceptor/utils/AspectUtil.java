package top.ixbevia.interceptor.utils;

/**
 * <p> 切面工具类
 */
public class AspectUtil {

    /**
     * 是否为 java. 包下的类（String、Long、Map 等）
     * @param object 对象
     * @return boolean
     */
    public static boolean isJavaLang(Object object) {
        // A null argument throws NullPointerException. javax. classes do not match, because the
        // prefix includes the dot.
        return object.getClass().getName().startsWith("java.");
    }
}
