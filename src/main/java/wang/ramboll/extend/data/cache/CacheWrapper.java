/*
 * Pairs the CacheInfo settings, including the enable flag checked by the aspect, with the
 * CacheOperations that reach the backing store.
 */
package wang.ramboll.extend.data.cache;

/**
 * 缓存包装者
 */
public class CacheWrapper {
    private CacheInfo cacheInfo;
    private CacheOperations cacheOperations;

    public CacheWrapper(CacheInfo cacheInfo, CacheOperations cacheOperations) {
        this.cacheInfo = cacheInfo;
        this.cacheOperations = cacheOperations;
    }

    public CacheOperations getCacheOperations() {
        return this.cacheOperations;
    }

    public CacheInfo getCacheInfo() {
        return this.cacheInfo;
    }
}
