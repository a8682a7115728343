/*
 * Carries one user's data-permission inputs: the permission scopes, the user id, single company,
 * department and creator ids, and lists of permitted ids for the same three columns. setValue and
 * setValues route a value to the field matching a DataPermsCloumnEnum constant, so a caller can
 * fill the context column by column. The rest are plain accessors plus value-based equals,
 * hashCode and toString covering all eight fields.
 */
package top.ixbevia.interceptor.pojo;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import java.util.List;

import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.enums.DataPermsScopeEnum;

public class DataScopeContext {
    /**
     * 数据权限范围列表
     */
    private List<DataPermsScopeEnum> dataScope;
    /**
     * 用户id
     */
    private Long userId;
    /**
     * 归属公司id
     */
    private Long companyId;
    /**
     * 归属部门id
     */
    private Long departmentId;
    /**
     * 创建人id
     */
    private Long createById;

    /**
     * 数据权限公司列表
     */
    private List<Long> companyIds;
    /**
     * 数据权限部门列表
     */
    private List<Long> departmentIds;
    /**
     * 数据权限创建人列表
     */
    private List<Long> createByIds;


    /**
     * Stores the list for COMPANY_ID, DEPARTMENT_ID or CREATE_BY_ID by reference, without copying.
     * A null or empty list, or any other constant, returns without changing anything, so an
     * earlier non-empty list is kept; a null column throws NullPointerException once ids is
     * non-empty.
     */
    public void setValues(DataPermsCloumnEnum column, List<Long> ids) {
        if (CollectionUtil.isEmpty(ids)) {
            return;
        }
        switch (column) {
            case COMPANY_ID:
                this.setCompanyIds(ids);
                break;
            case DEPARTMENT_ID:
                this.setDepartmentIds(ids);
                break;
            case CREATE_BY_ID:
                this.setCreateByIds(ids);
                break;
            default:
                break;
        }
    }

    /**
     * Same routing for single ids: a null id is ignored, and userId can only be set through
     * setUserId. Example: setValue(DEPARTMENT_ID, 7L) sets departmentId to 7 and leaves
     * departmentIds untouched.
     */
    public void setValue(DataPermsCloumnEnum column, Long id) {
        if (ObjectUtil.isNull(id)) {
            return;
        }
        switch (column) {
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

    public List<DataPermsScopeEnum> getDataScope() {
        return dataScope;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Long getDepartmentId() {
        return departmentId;
    }

    public Long getCreateById() {
        return createById;
    }

    public List<Long> getCompanyIds() {
        return companyIds;
    }

    public List<Long> getDepartmentIds() {
        return departmentIds;
    }

    public List<Long> getCreateByIds() {
        return createByIds;
    }

    public void setDataScope(final List<DataPermsScopeEnum> dataScope) {
        this.dataScope = dataScope;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setCompanyId(final Long companyId) {
        this.companyId = companyId;
    }

    public void setDepartmentId(final Long departmentId) {
        this.departmentId = departmentId;
    }

    public void setCreateById(final Long createById) {
        this.createById = createById;
    }

    /**
     * Accepts null or empty lists directly, unlike setValues, so calling it can clear a previously
     * stored list.
     */
    public void setCompanyIds(final List<Long> companyIds) {
        this.companyIds = companyIds;
    }

    public void setDepartmentIds(final List<Long> departmentIds) {
        this.departmentIds = departmentIds;
    }

    public void setCreateByIds(final List<Long> createByIds) {
        this.createByIds = createByIds;
    }

    /**
     * Two contexts are equal only when all eight fields are pairwise equal, with two nulls
     * counting as equal; list fields compare element by element in order through List.equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DataScopeContext)) {
            return false;
        }
        final DataScopeContext other = (DataScopeContext) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to reject plain DataScopeContext instances.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$dataScope = this.getDataScope();
        final Object other$dataScope = other.getDataScope();
        if (this$dataScope == null ? other$dataScope != null : !this$dataScope.equals(other$dataScope)) {
            return false;
        }
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) {
            return false;
        }
        final Object this$companyId = this.getCompanyId();
        final Object other$companyId = other.getCompanyId();
        if (this$companyId == null ? other$companyId != null : !this$companyId.equals(other$companyId)) {
            return false;
        }
        final Object this$departmentId = this.getDepartmentId();
        final Object other$departmentId = other.getDepartmentId();
        if (this$departmentId == null ? other$departmentId != null : !this$departmentId.equals(other$departmentId)) {
            return false;
        }
        final Object this$createById = this.getCreateById();
        final Object other$createById = other.getCreateById();
        if (this$createById == null ? other$createById != null : !this$createById.equals(other$createById)) {
            return false;
        }
        final Object this$companyIds = this.getCompanyIds();
        final Object other$companyIds = other.getCompanyIds();
        if (this$companyIds == null ? other$companyIds != null : !this$companyIds.equals(other$companyIds)) {
            return false;
        }
        final Object this$departmentIds = this.getDepartmentIds();
        final Object other$departmentIds = other.getDepartmentIds();
        if (this$departmentIds == null ? other$departmentIds != null : !this$departmentIds.equals(other$departmentIds)) {
            return false;
        }
        final Object this$createByIds = this.getCreateByIds();
        final Object other$createByIds = other.getCreateByIds();
        if (this$createByIds == null ? other$createByIds != null : !this$createByIds.equals(other$createByIds)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that overrides this to require its own type makes base instances unequal to it in
     * both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DataScopeContext;
    }

    /**
     * Combines the same eight fields as equals, in declaration order, so equal contexts produce
     * equal hashes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $dataScope = this.getDataScope();
        // A null field contributes 43. Example with all fields null: 1*59+43 gives 102 after
        // dataScope, and 102*59+43 gives 6061 after userId; later steps exceed the int range and
        // wrap around.
        result = result * PRIME + ($dataScope == null ? 43 : $dataScope.hashCode());
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $companyId = this.getCompanyId();
        result = result * PRIME + ($companyId == null ? 43 : $companyId.hashCode());
        final Object $departmentId = this.getDepartmentId();
        result = result * PRIME + ($departmentId == null ? 43 : $departmentId.hashCode());
        final Object $createById = this.getCreateById();
        result = result * PRIME + ($createById == null ? 43 : $createById.hashCode());
        final Object $companyIds = this.getCompanyIds();
        result = result * PRIME + ($companyIds == null ? 43 : $companyIds.hashCode());
        final Object $departmentIds = this.getDepartmentIds();
        result = result * PRIME + ($departmentIds == null ? 43 : $departmentIds.hashCode());
        final Object $createByIds = this.getCreateByIds();
        result = result * PRIME + ($createByIds == null ? 43 : $createByIds.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The list fields print through their own toString, and a null field shows as "null".
        return "DataScopeContext(dataScope=" + this.getDataScope() + ", userId=" + this.getUserId() + ", companyId=" + this.getCompanyId() + ", departmentId=" + this.getDepartmentId() + ", createById=" + this.getCreateById() + ", companyIds=" + this.getCompanyIds() + ", departmentIds=" + this.getDepartmentIds() + ", createByIds=" + this.getCreateByIds() + ")";
    }
}
