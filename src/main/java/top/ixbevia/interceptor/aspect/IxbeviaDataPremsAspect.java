/*
 * Before each method annotated with IxbeviaDataPrems, this builds a data-permission context from
 * the annotation and the user's role data and stores it in DataPermsHolder; after the method, the
 * scope is cleared. getDataPermsContext does the work. It reads the annotation through the four
 * helpers, asks IxbeviaUserRolePermsService for the role data, then merges the scopes and checks
 * them with dataPermsCloumnExist. It returns null whenever no filtering should apply, and then no
 * scope is stored.
 */
package top.ixbevia.interceptor.aspect;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import top.ixbevia.interceptor.aop.IxbeviaDataPrems;
import top.ixbevia.interceptor.enums.DataPermsCloumnEnum;
import top.ixbevia.interceptor.enums.DataPermsEnum;
import top.ixbevia.interceptor.holder.DataPermsHolder;
import top.ixbevia.interceptor.pojo.DataPermsContext;
import top.ixbevia.interceptor.pojo.UserRolePerms;
import top.ixbevia.interceptor.service.IxbeviaUserRolePermsService;

@Aspect
@Component
public class IxbeviaDataPremsAspect {

  private final static Logger log = LoggerFactory.getLogger(IxbeviaDataPremsAspect.class);
  
  /**
   * Supplies the role, tenant, company and department data for each advised join point.
   */
  private final IxbeviaUserRolePermsService ixbeviaUserRolePermsService;
  
  public IxbeviaDataPremsAspect(IxbeviaUserRolePermsService userRolePermsService) {
    this.ixbeviaUserRolePermsService = userRolePermsService;
  }
  
  @Pointcut("@annotation(top.ixbevia.interceptor.aop.IxbeviaDataPrems)")
  public void cutDataPrems() {
    log.debug("dataPrems ...");
  }
  
  /**
   * When getDataPermsContext returns null, no data scope is set, but the table lists it pushed are
   * already in the holder.
   */
  @Before("cutDataPrems()")
  public void beforeDataPrems(JoinPoint joinPoint) {
    log.debug("beforeDataPrems ...");
    // 获取数据权限范围和上下文
    DataPermsContext dataPrems = getDataPermsContext(joinPoint);
    log.debug("aroundDataPrems dataPrems: {}", JSON.toJSONString(dataPrems));
    // 设置数据权限上下文
    if(ObjectUtil.isNotNull(dataPrems)) DataPermsHolder.setDataScope(dataPrems);
  }
  
  @After("cutDataPrems()")
  public void afterDataPrems() {
    log.debug("afterDataPrems ...");
    // 清除数据范围
    DataPermsHolder.clearDataScope();
  }
  
  /*
   * 获得注解中要忽略的 scopes
   */
  private List<DataPermsEnum> getAnnotationIgnoreScopes(JoinPoint point) {
    MethodSignature methodSignature = (MethodSignature)point.getSignature();
    Method method = methodSignature.getMethod();
    IxbeviaDataPrems dataScope = method.getAnnotation(IxbeviaDataPrems.class);
    DataPermsEnum[] ignoreScopes = dataScope.ignorePerms();
    if (ObjectUtil.isNotNull(ignoreScopes) && ignoreScopes.length > 0) {
      return new ArrayList<>(Arrays.asList(ignoreScopes));
    }
    // An empty ignorePerms array yields null, which getDataPermsContext treats as nothing to
    // ignore.
    return null;
  }
  
  /*
   * 获得注解中要包括的 scopes
   */
  private List<DataPermsEnum> getAnnotationIncludeScopes(JoinPoint point) {
    MethodSignature methodSignature = (MethodSignature)point.getSignature();
    Method method = methodSignature.getMethod();
    IxbeviaDataPrems dataScope = method.getAnnotation(IxbeviaDataPrems.class);
    DataPermsEnum[] includeScopes = dataScope.includePerms();
    if (ObjectUtil.isNotNull(includeScopes) && includeScopes.length > 0) {
      // Copied into an ArrayList because Arrays.asList is fixed-size, and getDataPermsContext
      // later adds to and removes from this list.
      return new ArrayList<>(Arrays.asList(includeScopes));
    }
    return null;
  }
  
  /*
   * 获得注解中要忽略的 table
   */
  private List<String> getAnnotationIgnoreTables(JoinPoint point) {
    MethodSignature methodSignature = (MethodSignature)point.getSignature();
    Method method = methodSignature.getMethod();
    IxbeviaDataPrems dataScope = method.getAnnotation(IxbeviaDataPrems.class);
    // A missing annotation gives null, the same result as an empty ignoreTables array.
    if (ObjectUtil.isNull(dataScope)) return null;
    String[] ignoreTables = dataScope.ignoreTables();
    if (ObjectUtil.isNotNull(ignoreTables) && ignoreTables.length > 0) {
      return new ArrayList<>(Arrays.asList(ignoreTables));
    }
    return null;
  }
  
  /*
   * 获得注解中要包括的 table
   */
  private List<String> getAnnotationIncludeTables(JoinPoint point) {
    MethodSignature methodSignature = (MethodSignature)point.getSignature();
    Method method = methodSignature.getMethod();
    IxbeviaDataPrems dataScope = method.getAnnotation(IxbeviaDataPrems.class);
    if (ObjectUtil.isNull(dataScope)) return null;
    String[] includeTables = dataScope.includeTables();
    if (ObjectUtil.isNotNull(includeTables) && includeTables.length > 0) {
      return new ArrayList<>(Arrays.asList(includeTables));
    }
    return null;
  }
  
  /*
   * 获得数据权限上下文
   */
  private DataPermsContext getDataPermsContext(JoinPoint point) {
    // 获得注解中要忽略的 table
    List<String> annotationIgnoreTables = getAnnotationIgnoreTables(point);
    // The table lists are set before any early return below, so they reach the holder even when no
    // context is built; null means no list was given.
    DataPermsHolder.setAopIgnoreTableNames(annotationIgnoreTables);
    // 获得注解中要 包含的 table
    List<String> annotationIncludeTables = getAnnotationIncludeTables(point);
    DataPermsHolder.setAopIncludeTableNames(annotationIncludeTables);
    // 获得注解中要包含的权限
    List<DataPermsEnum> lstIncludePrems = getAnnotationIncludeScopes(point);
    // 获得用户特殊角色和权限
    UserRolePerms userRolePerms = ixbeviaUserRolePermsService.getUserRolePerms(point);
    log.debug("getDataPermsContext userRolePerms: {}", JSON.toJSONString(userRolePerms));
    // 判断空
    if (ObjectUtil.isNull(userRolePerms)) return null;
    // A null result, an admin flag of true, or an admin flag of false with no tenant id each end
    // with a null context. When the admin flag is null, neither check runs and a missing tenant id
    // passes through.
    if (ObjectUtil.isNotNull(userRolePerms.getAdmin())) {
      if (userRolePerms.getAdmin()) return null; // 超级管理员
      if (ObjectUtil.isNull(userRolePerms.getTenantId())) return null; // 未指定租户id中断
    }
    // 添加用户角色的数据权限
    DataPermsEnum dataScope = DataPermsEnum.getByVal(userRolePerms.getDataPermsScope());
    // When the role value maps to a scope, it is added together with PLAT, so a role scope also
    // brings tenant filtering. Example: default include [PLAT] plus role DEPT_ONLY gives [PLAT,
    // DEPT_ONLY, PLAT], which the distinct step reduces to [PLAT, DEPT_ONLY].
    if (ObjectUtil.isNotNull(dataScope)) {
      // Replaces the null list the helper returns for an empty includePerms.
      if (CollectionUtil.isEmpty(lstIncludePrems)) lstIncludePrems = new ArrayList<>();
      lstIncludePrems.add(dataScope);
      if (!DataPermsEnum.PLAT.equals(dataScope)) lstIncludePrems.add(DataPermsEnum.PLAT);
    }
    // 去重
    if (ObjectUtil.isNotNull(lstIncludePrems)) lstIncludePrems = lstIncludePrems.stream().distinct().collect(Collectors.toList());
    // 对包含的权限排查 cloumn 不存在的权限
    if (CollectionUtil.isNotEmpty(lstIncludePrems)) {
      // A single scope whose column is absent drops the whole context, not just that scope; ADMIN
      // always fails this check.
      for (DataPermsEnum scope : lstIncludePrems) {
        // 检查是否存在对应的权限 不存在中断
        if (!dataPermsCloumnExist(scope)) return null;
      }
    }
    // 包含权限空中断
    if (CollectionUtil.isEmpty(lstIncludePrems)) return null;
    // Ignored scopes are removed only after the column check, so with the defaults, putting ADMIN
    // in includePerms returns null above even though ADMIN is ignored. Example: include [PLAT],
    // ignore [PLAT] and no role scope leaves an empty list, and null is returned.
    List<DataPermsEnum> lstIgnorePrems = getAnnotationIgnoreScopes(point);
    if (CollectionUtil.isNotEmpty(lstIgnorePrems)) {
      for (DataPermsEnum prem : lstIgnorePrems) {
        // remove(Object) drops only the first match, which is enough because the list is already
        // distinct.
        if (lstIncludePrems.contains(prem)) lstIncludePrems.remove(prem);
      }
    }
    if (CollectionUtil.isEmpty(lstIncludePrems)) return null;
    // 设置数据权限上下文
    DataPermsContext dataPermsContext = new DataPermsContext();
    dataPermsContext.setDataScope(lstIncludePrems);
    // May be null when the admin flag was null, since the tenant check is skipped then.
    dataPermsContext.setTenantId(userRolePerms.getTenantId());
    dataPermsContext.setUserId(userRolePerms.getUserId());
    // The user id serves both as the user id and as the creator id, and is also the CREATE_BY_ID
    // column value below.
    dataPermsContext.setCreateById(userRolePerms.getUserId());
    // 公司和部门 id 为 0 时视为未设置
    if (ObjectUtil.isNotNull(userRolePerms.getCompanyId()) && userRolePerms.getCompanyId().equals(0L)) userRolePerms.setCompanyId(null);
    if (ObjectUtil.isNotNull(userRolePerms.getDepartmentId()) && userRolePerms.getDepartmentId().equals(0L)) userRolePerms.setDepartmentId(null);
    // Company and department each carry three values keyed by column: the own id, the sub ids and
    // all ids.
    dataPermsContext.setValue(DataPermsCloumnEnum.COMPANY_ID, userRolePerms.getCompanyId());
    dataPermsContext.setSubValues(DataPermsCloumnEnum.COMPANY_ID, userRolePerms.getSubCompanyIds());
    dataPermsContext.setAllValues(DataPermsCloumnEnum.COMPANY_ID, userRolePerms.getAllCompanyIds());
    dataPermsContext.setValue(DataPermsCloumnEnum.DEPARTMENT_ID, userRolePerms.getDepartmentId());
    dataPermsContext.setSubValues(DataPermsCloumnEnum.DEPARTMENT_ID, userRolePerms.getSubDepartmentIds());
    dataPermsContext.setAllValues(DataPermsCloumnEnum.DEPARTMENT_ID, userRolePerms.getAllDepartmentIds());
    dataPermsContext.setValue(DataPermsCloumnEnum.CREATE_BY_ID, userRolePerms.getUserId());
    log.debug("getDataPermsContext dataPermsContext: {}", JSON.toJSONString(dataPermsContext));
    return dataPermsContext;
  }
  
  /*
   * 检测权限对应的 cloumn 是否存在
   */
  private boolean dataPermsCloumnExist(DataPermsEnum e) {
    // Maps each scope to the column it filters on and reports whether
    // DataPermsCloumnEnum.cloumnExist finds that column. ADMIN maps to no column and always fails,
    // and any value not listed falls back to the tenant column.
    switch(e) {
      case ADMIN: return false;
      case PLAT: return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.TENANT_ID);
      case OWNR: return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.CREATE_BY_ID);
      case DEPT_ONLY:
      case DEPT_SUBS:
      case DEPT_ALL: return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.DEPARTMENT_ID);
      case CMPY_ONLY:
      case CMPY_SUBS:
      case CMPY_ALL: return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.COMPANY_ID);
      default: return DataPermsCloumnEnum.cloumnExist(DataPermsCloumnEnum.TENANT_ID);
    }
  }
  
}
