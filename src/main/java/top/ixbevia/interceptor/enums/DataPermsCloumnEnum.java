/*
 * Holds the column names that data-permission conditions filter on, one constant per scope level.
 * The names start null and are overwritten at runtime by the configuration constructors, so they
 * are JVM-wide mutable state shared by all threads; cloumnExist decides whether a given level is
 * configured.
 */
package top.ixbevia.interceptor.enums;

import cn.hutool.core.util.StrUtil;

public enum DataPermsCloumnEnum {

    /**
     * 平台
     */
    TENANT_ID(null, "PLATFORM平台id"),

    /**
     * 公司
     */
    COMPANY_ID(null, "COMPANY公司id"),

    /**
     * 部门
     */
    DEPARTMENT_ID(null, "DEPARTMENT部门id"),

    /**
     * 指定
     */
    CREATE_BY_ID(null, "CREATEBY指定创建人id"),
    ;


    private String _cloumnName;

    private String _label;

    DataPermsCloumnEnum(String cloumn, String lab) {
        _cloumnName = cloumn;
        _label = lab;
    }

    public String getCloumnName() {
        return _cloumnName;
    }

    public String getLabel() {
        return _label;
    }

    public void setCloumnName(String cloumnName) {
        _cloumnName = cloumnName;
    }

    public void setLabel(String label) {
        _label = label;
    }


    /**
     * Returns the constant whose configured name equals the argument; a null argument or no match
     * falls back to COMPANY_ID.
     */
    public static DataPermsCloumnEnum getByColumnName(String cloumnName) {
        for (DataPermsCloumnEnum e : DataPermsCloumnEnum.values()) {
            // 未配置的字段名为null
            if (cloumnName != null && cloumnName.equals(e.getCloumnName())) {
                return e;
            }
        }
        return DataPermsCloumnEnum.COMPANY_ID;
    }


    public static boolean cloumnExist(DataPermsCloumnEnum e) {
        return cloumnExist(e.getCloumnName());
    }

    public static boolean cloumnExist(String cloumnName) {
        // Empty names and the literal text "null" in any case count as missing, so "NULL" gives
        // false and "dept_id" gives true.
        if (StrUtil.isNotEmpty(cloumnName) && !"null".equalsIgnoreCase(cloumnName)) {
            return true;
        }
        return false;
    }
}
