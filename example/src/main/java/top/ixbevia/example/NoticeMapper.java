/*
 * MyBatis-Plus mapper that gives the service generic select calls over Notice rows.
 */
package top.ixbevia.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface NoticeMapper extends BaseMapper<Notice> {
}
