package wang.ramboll.extend.data.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 *
 * ============================================
 * 描述：
 *
 * 支持对单个方法的缓存支持，需要合法配置 @Cacheable 后，将由
 * {@link wang.ramboll.extend.data.cache.CacheAspect} 进行拦截。
 *
 * 使用 Cacheable 注解配置方法缓存，使用配置 keyParamIndexes 属性来确定
 * 入参中哪几个代表缓存 key 的组成部分。并在配置 read、set、remove、setIfNotExist 来
 * 控制使用何种形式进行缓存操作：
 *
 * 如：
 *
 * @Cacheable(read = true, set = true, keyParamIndexes = {1})
 * public void f(Object arg1, Object arg2, Object arg3) {
 *
 *     ...
 *
 * }
 *
 * 此示例中 「keyParamIndexes = {1}」代表方法入参中第二个参数 arg2 将被识别为 key
 * 「read = true」代表使用缓存读取操作，将尝试通过方法 @Cacheable 从 arg2 上配置的
 * key 中获取信息，如获取不到则继续执行方法，如获取到则将返回值作为本次方法调用的返回值。
 * 「set = true」将在本次方法调用成功后，使用 arg2 上配置的 key 将返回值写入缓存
 * 「remove = true」则代表在方法执行成功后将 arg2 中的 key 从缓存中删除
 * 「setIfNotExist = true」与「set = false」同时生效时，仅当 arg2 对应的 key 在缓存中
 * 不存在的情况下才进行缓存操作。
 *
 * 「expire」默认为 60；
 * 如果有「expire」时间，则此时应当对 @Cacheable 的属性 timeUnit 进行与，其默认
 * 就是「TimeUnit.SECONDS」秒，这让模板查找是否存在缓存数据、写入数据将通过 setEx
 * 指令来实现。
 *
 * 需要额外注意的是 Cacheable 默认情况下，对使用 keyParamIndexes 配置的 key 是否允许
 * null 采取不接受。
 *
 * 由于考虑到有些方法入参各个部分含义不好区分，所以对于缓存 key 的动态加载支持
 * 使用 @CacheKeyParam、@CacheValueTypeParam 进行配置
 *
 *
 * 缓存 key 手动配置动态配置
 *
 * 以如下为例：
 *
 * @Cacheable(read = true, set = true)
 * public void f(@CacheKeyParam("user_") String userId, @CacheKeyParam Long token, Object obj) {
 *
 *       this.setString("abc", obj);
 *
 * }
 *
 * 在这个示例中 @Cacheable 并未配置 keyParamIndexes 属性，但是使用了方法参数注解配置了
 * 缓存 key 的组成部分，此时将支持方法参数类型的 key 与手动配置 key 前缀的参数
 *
 * 此时 @Cacheable(read = true, set = true) 的缓存操作为，使用方法入参中的 userId、token
 * 作为 key 的组成部分，尝试从缓存中读取对应的记录，如果存在，则使用缓存查询到的信息作为
 * 方法的返回值。如果不存在，则继续方法执行。在方法执行成功后，使用 userId、token 作为 key
 * 的组成部分，写入方法的返回值至缓存中。
 *
 * 注意❗️此时应当注意 Cacheable 拦截方法是使用入参作为 key 的组成部分，那么方法体中
 * 如果存在写入指令的，也应当使用与之相同含义的 key 进行缓存操作。不然就会产生：读取了缓存
 * 但是没有更新应当更新的缓存，导致伴随业务操作的缓存更新失效。
 *
 *
 *
 * ============================================
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Cacheable {

    //当前 cache 配置的 key prefix，最终存储时会在此情况下前加上应用代码前缀（公共类）
    String keyPrefix() default "";

    //缓存过期时间
    int expire() default 60;

    //缓存时间单位，默认单位：秒
    TimeUnit timeUnit() default TimeUnit.SECONDS;

    /*
    配置当前拦截方法是否是 read 缓存操作
    如果为 true 则代表将会使用当前方法入参按照 keyParamIndexes 中的配置来作为
    缓存 key 的组成部分，将当前方法返回值做为 key 对应的 value 写入缓存中，
    如果方法执行过程中发生异常中断，将不会进行写缓存操作

    只有 set 时才会生效

    当 read 的 key 手动配置时，将由 read 的缓存机制自行管理
    */
    boolean read() default true;

    /**
     * 当配置了此属性后，方法执行会在方法成功执行后按照重新设置的 key 组成将缓存中的方法行参写入缓存中
     * 注意此属性不可与 read 和 setIfNotExist 同时生效。如果三者同时生效则有限执行 set，未配置 read 时将
     * 选择 setIfNotExist 属性，两者均未配置则直接使用 set
     */
    boolean set() default false;

    /*
    配置当前拦截方法是否存在缓存清除操作
    如果为 true 则代表将会使用当前方法入参按照 keyParamIndexes 中的配置来作为
    缓存 key 的组成部分，在方法执行成功后将相应的缓存移除，如方法执行失败则将
    不会进行缓存移除操作
    */
    boolean remove() default false;

    //当且仅当缓存 key 未存在缓存中时，写缓存，其余情况不写
    boolean setIfNotExist() default true;

    /*
    此参数用于配置方法入参中 key 组成的 index 以 0 作为基准
    如果当前配置的是 {1,2,3,4} 代表需要使用当前函数入参中，第 2,3,4,5 的入参的有序
    组合来作为缓存 key
    如果为空则代表没有缓存 key，将不进行缓存操作
    */
    String[] keyParamIndexes() default {};

    //是否允许 null 作为 key 的组成部分
    boolean cacheNull() default false;

}
