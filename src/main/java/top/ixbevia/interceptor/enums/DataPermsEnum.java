/*
 * Lists the data-permission scope levels, each with a numeric code and a display label; getByVal
 * maps a stored code back to its level.
 */
package top.ixbevia.interceptor.enums;

public enum DataPermsEnum {

    ADMIN(9, "系统"),
    //0代表平台
    PLAT(0, "平台"),
    // 1代表机构，2是机构及下级机构
    CMPY_ONLY(1, "本公司"),

    CMPY_SUBS(2, "本公司及子公司"),

    CMPY_ALL(3, "相同根公司的所有公司"),

    DEPT_ONLY(4, "本部门"),

    // 5代表本部门及子部门
    DEPT_SUBS(5, "本部门及子部门"),

    // 6代表相同根部门的所有部门
    DEPT_ALL(6, "相同根部门的所有部门"),

    OWNR(7, "自己"),

    ;

    private Integer _val;

    private String _lab;

    DataPermsEnum(Integer val, String lab) {
        _val = val;
        _lab = lab;
    }

    public static DataPermsEnum getByVal(Integer val) {
        for (DataPermsEnum e : DataPermsEnum.values()) {
            if (e.getVal().equals(val)) {
                return e;
            }
        }
        // An unknown or null code, such as 8, falls back to PLAT rather than failing.
        return DataPermsEnum.PLAT;
    }

    public Integer getVal() {
        return _val;
    }

    public String getLab() {
        return _lab;
    }
}
