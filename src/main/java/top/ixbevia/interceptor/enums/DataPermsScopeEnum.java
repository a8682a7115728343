/*
 * Lists the data-permission scopes, each pairing an integer code with a Chinese label, and maps a
 * code back to its constant through getByVal.
 */
package top.ixbevia.interceptor.enums;

/**
 * 数据权限范围枚举
 */
public enum DataPermsScopeEnum {

    ADMIN(9, "系统"),
    PLAT(0, "平台"),
    CMPY_ONLY(1, "本公司"),
    CMPY_SUBS(2, "本公司及子公司"),
    CMPY_ALL(3, "相同根公司的所有公司"),
    DEPT_ONLY(4, "本部门"),
    DEPT_SUBS(5, "本部门及子部门"),
    DEPT_ALL(6, "相同根部门的所有部门"),
    OWNR(7, "自己");

    private Integer _val;
    private String _lab;

    private DataPermsScopeEnum(Integer val, String lab) {
        _val = val;
        _lab = lab;
    }

    public Integer getVal() {
        return _val;
    }

    public String getLab() {
        return _lab;
    }

    public static DataPermsScopeEnum getByVal(Integer val) {
        for (DataPermsScopeEnum e : DataPermsScopeEnum.values()) {
            if (e.getVal().equals(val)) {
                return e;
            }
        }
        // A code that matches no constant, including null, returns CMPY_ONLY instead of failing,
        // e.g. getByVal(8) gives CMPY_ONLY.
        return CMPY_ONLY;
    }

}
