/*
 * Carries one request's data-permission inputs: the permitted scopes plus the user, tenant,
 * company, department and creator ids. The three helper setters take a DataPermsCloumnEnum and
 * route the value to the matching company, department or creator field. They ignore null or empty
 * input, so a value already set is never cleared. Constants without a matching field fall to
 * default and change nothing.
 */
package top.ixbevia.interceptor.pojo;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import java.util.List;

import lombok.Data;

import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.enums.DataPermsEnum;

/**
 * <p> 数据权限上下文
 */
@Data
public class DataPermsContext {

    /** 数据权限过滤 */
    private List<DataPermsEnum> dataScope;

    /** 用户ID */
    private Long userId;

    /** 租户id */
    private Long tenantId;

    /** 公司信息 */
    private Long companyId;

    /** 下属公司 */
    private List<Long> subCompanyIds;

    /** 下属公司包括本身 */
    private List<Long> allCompanyIds;

    /** 部门信息 */
    private Long departmentId;

    /** 下属部门 */
    private List<Long> subDepartmentIds;

    /** 下属部门包括本身 */
    private List<Long> allDepartmentIds;

    /** 创建人ID */
    private Long createById;

    /**
     * setSubValues
     * @param e e
     * @param ids ids
     */
    public void setSubValues(DataPermsCloumnEnum e, List<Long> ids) {
        // An empty or null list returns early, keeping any previous ids instead of overwriting
        // them with nothing.
        if (CollectionUtil.isEmpty(ids)) {
            return;
        }
        // A null e would throw here, but only after the list check has passed.
        switch (e) {
            case COMPANY_ID:
                this.setSubCompanyIds(ids);
                break;
            case DEPARTMENT_ID:
                this.setSubDepartmentIds(ids);
                break;
            // CREATE_BY_ID has no list field, so it and any other constant are ignored.
            default:
                break;
        }
    }

    /**
     * setAllValues
     * @param e e
     * @param ids ids
     */
    public void setAllValues(DataPermsCloumnEnum e, List<Long> ids) {
        if (CollectionUtil.isEmpty(ids)) {
            return;
        }
        switch (e) {
            case COMPANY_ID:
                this.setAllCompanyIds(ids);
                break;
            case DEPARTMENT_ID:
                this.setAllDepartmentIds(ids);
                break;
            default:
                break;
        }
    }

    /**
     * setValue
     * @param e  e
     * @param id id
     */
    public void setValue(DataPermsCloumnEnum e, Long id) {
        // A null id leaves the current company, department or creator value in place.
        if (ObjectUtil.isNull(id)) {
            return;
        }
        switch (e) {
            case COMPANY_ID:
                this.setCompanyId(id);
                break;
            case DEPARTMENT_ID:
                this.setDepartmentId(id);
                break;
            case CREATE_BY_ID:
                this.setCreateById(id);
                break;
            default:
                break;
        }
    }
}
