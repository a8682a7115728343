/*
 * Around each method annotated with Sensitive, this sets a flag in SensitiveHolder before the call
 * and clears it afterwards.
 */
package top.ixbevia.interceptor.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import top.ixbevia.interceptor.holder.SensitiveHolder;

@Aspect
@Component
public class SensitiveAspect {
  private final static Logger log = LoggerFactory.getLogger(SensitiveAspect.class);
  
  @Pointcut("@annotation(top.ixbevia.interceptor.aop.Sensitive)")
  public void cutSensitive() {
    log.debug("sensitive ...");
  }
  
  @Before("cutSensitive()")
  public void beforeSensitive(JoinPoint point) {
    log.debug("beforeSensitive ...");
    // The @annotation pointcut matches only the method annotation, so Sensitive placed on a type
    // does not trigger this.
    SensitiveHolder.setSensitive(true);
  }
  
  @After("cutSensitive()")
  public void afterSensitive() {
    log.debug("afterSensitive ...");
    // Runs as @After, so the flag is cleared whether the method returns or throws.
    SensitiveHolder.clearSensitive();
  }
  
}
