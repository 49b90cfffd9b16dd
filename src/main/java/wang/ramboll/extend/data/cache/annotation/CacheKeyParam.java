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
 * 使用以下注解复合提供了方法参数是否为 key 或 key 前缀的支持。
 * 使用 @CacheKeyParam 并添加入参则此入参被识别为 key
 * 使用 @CacheKeyParam 并在其中设置 value 属性，则被识别为 key 前缀
 *
 * ============================================
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface CacheKeyParam {

    //缓存 key 前缀，如果设置了则代表此值为key的前缀
    String value() default "";

}
