package wang.ramboll.extend.data.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * ============================================
 * 描述：
 *
 * 使用以下注解复合提供了方法参数是否为 value class type 的支持
 * 使用 @CacheValueTypeParam 并将入参为 class 类型，则此入参被识别为 value class type
 *
 * ============================================
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface CacheValueTypeParam {
}
