/*
 * Row type for the notice table, which the example config excludes from filtering.
 */
package top.ixbevia.example;

import lombok.Data;

@Data
public class Notice {
    private Long id;
    private String title;
    private Long tenantId;
    private Long companyId;
    private Long deptId;
    private Long createBy;
}
