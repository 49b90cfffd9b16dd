package wang.ramboll.extend.data.cache;

/**
 * 缓存类型
 */
public enum CacheType {
    /**
     * 使用{@link DefaultRedisCacheWrapper}实例
     */
    Redis,
    /**
     * 使用{@link DefaultMemCachedWrapper}实例
     */
    MemCached,
    /**
     * 自定义{@link CacheWrapper}实例
     */
    Custom
}
