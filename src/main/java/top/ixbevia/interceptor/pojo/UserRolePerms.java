package top.ixbevia.interceptor.pojo;

import java.util.List;

import lombok.Data;

/**
 * <p> 用户角色、数据权限对应实体
 */
@Data
public class UserRolePerms {

    /** 用户Id */
    private Long userId;

    /** 是否是管理员 */
    private Boolean admin = false;

    /** 数据权限范围 */
    private Integer dataPermsScope;

    /** 租户id */
    private Long tenantId;

    /** 公司 */
    private Long companyId;

    /** 下属公司 */
    private List<Long> subCompanyIds;

    /** 下属公司包括本身 */
    private List<Long> allCompanyIds;

    /** 部门 */
    private Long departmentId;

    /** 下属部门 */
    private List<Long> subDepartmentIds;

    /** 下属部门包括本身 */
    private List<Long> allDepartmentIds;
}
