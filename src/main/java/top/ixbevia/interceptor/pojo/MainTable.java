package top.ixbevia.interceptor.pojo;

import lombok.Data;

/**
 * <p> 主表信息（表名及别名）
 */
@Data
public class MainTable {

    /** 表名 */
    private String tableName;

    /** 别名 */
    private String aliasName;
}
