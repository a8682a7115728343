/*
 * Row type for the employee queries; its phone field carries the mobile-phone masking annotation,
 * which only @Sensitive calls apply.
 */
package top.ixbevia.example;

import cn.hutool.core.util.DesensitizedUtil;

import lombok.Data;

import top.ixbevia.interceptor.aop.FieldSensitive;

@Data
public class Employee {
    private Long id;
    private String name;
    @FieldSensitive(type = DesensitizedUtil.DesensitizedType.MOBILE_PHONE)
    private String phone;
    private Long tenantId;
    private Long companyId;
    private Long deptId;
    private Long createBy;
}
