package wang.ramboll.extend.data.cache;

/**
 * 缓存信息
 */
public class CacheInfo {

    /**
     * A new CacheInfo is enabled. CacheAspect reads the flag on every call.
     */
    private volatile boolean enable = true;
    private CacheType cacheType;

    public CacheInfo(CacheType cacheType) {
        this.cacheType = cacheType;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public CacheType getCacheType() {
        return this.cacheType;
    }
}
