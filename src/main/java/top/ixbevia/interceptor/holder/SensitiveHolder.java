/*
 * Keeps a per-thread on/off flag for sensitive-data handling. A null setting is stored as false,
 * getSensitive returns null on a thread where nothing was set, and clearSensitive removes the flag
 * so a pooled thread starts unset.
 */
package top.ixbevia.interceptor.holder;

import cn.hutool.core.util.ObjectUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SensitiveHolder {

    private final static ThreadLocal<Boolean> SENSITIVE_THREAD_LOCAL = new ThreadLocal<>();

    public static Boolean getSensitive() {
        return SENSITIVE_THREAD_LOCAL.get();
    }

    public static void setSensitive(Boolean enable) {
        if (ObjectUtil.isNull(enable)) {
            enable = false;
        }
        SENSITIVE_THREAD_LOCAL.set(enable);
    }

    public static void clearSensitive() {
        SENSITIVE_THREAD_LOCAL.remove();
    }
}
