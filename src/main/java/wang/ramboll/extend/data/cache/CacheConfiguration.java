/*
 * Registers CacheAspect as the bean "wang.ramboll.cacheAspect" and turns on AspectJ auto-proxying,
 * so Cacheable methods on Spring beans are intercepted. It needs a CacheWrapper bean named
 * CACHE_WRAPPER_BEAN_NAME, and DependsOn makes that bean be created first.
 */
package wang.ramboll.extend.data.cache;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 缓存配置类
 *
 * @see wang.ramboll.extend.data.cache.CacheAspect#CacheAspect(CacheWrapper)
 */
@Configuration(proxyBeanMethods = false)
@EnableAspectJAutoProxy
public class CacheConfiguration {

    /**
     * 默认Bean name
     */
    public static final String CACHE_WRAPPER_BEAN_NAME = "wang.ramboll.cacheWrapper";


    /**
     * 默认开启aop
     *
     * @param cacheWrapper 包装者
     * @return CacheAspect
     * @see wang.ramboll.extend.data.cache.DefaultRedisCacheWrapper
     */
    @Bean(name = "wang.ramboll.cacheAspect")
    @DependsOn(CACHE_WRAPPER_BEAN_NAME)
    public CacheAspect cacheAspect(
            @Qualifier(CACHE_WRAPPER_BEAN_NAME) CacheWrapper cacheWrapper) {
        return new CacheAspect(cacheWrapper);
    }
}
