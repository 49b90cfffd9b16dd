/*
 * Gives callers one object for key-value cache access by forwarding each call to a function object
 * supplied at construction, one per operation. The backend wrappers build these from lambdas. Only
 * set and shutDown add logic of their own.
 */
package wang.ramboll.extend.data.cache;

import java.util.concurrent.TimeUnit;

import wang.ramboll.extend.data.cache.operation.ExistOperation;
import wang.ramboll.extend.data.cache.operation.GetOperation;
import wang.ramboll.extend.data.cache.operation.IncOperation;
import wang.ramboll.extend.data.cache.operation.RemoveOperation;
import wang.ramboll.extend.data.cache.operation.SetNoExpireOperation;
import wang.ramboll.extend.data.cache.operation.SetOperation;
import wang.ramboll.extend.data.cache.operation.ShutDownOperation;

/**
 * 缓存操作
 */
public class CacheOperations {

    private SetOperation         setCacheOperation;
    private SetNoExpireOperation setNoExpireCacheOperation;
    private GetOperation         getOperation;
    private RemoveOperation      removeOperation;
    private ExistOperation       existOperation;
    private ShutDownOperation    shutDownOperation;
    private IncOperation         incOperation;

    /**
     * The parameter order fixes which lambda becomes which operation, so wrappers must pass them
     * in exactly this order.
     */
    public CacheOperations(SetOperation setCacheOperation, SetNoExpireOperation setNoExpireCacheOperation,
                           GetOperation getOperation, RemoveOperation removeOperation, ExistOperation existOperation,
                           ShutDownOperation shutDownOperation, IncOperation incOperation) {
        this.setCacheOperation = setCacheOperation;
        this.setNoExpireCacheOperation = setNoExpireCacheOperation;
        this.getOperation = getOperation;
        this.removeOperation = removeOperation;
        this.existOperation = existOperation;
        this.shutDownOperation = shutDownOperation;
        this.incOperation = incOperation;
    }

    public void set(String key, String value, long expire, TimeUnit timeUnit) throws Exception {
        // A zero or negative expire falls back to the no-expiry operation, so set(key, value, 0,
        // unit) acts like setNoExpire(key, value).
        if (expire > 0) {
            this.setCacheOperation.set(key, value, expire, timeUnit);
        } else {
            this.setNoExpireCacheOperation.set(key, value);
        }
    }

    public void setNoExpire(String key, String value) {
        this.setNoExpireCacheOperation.set(key, value);
    }

    public String get(String key) {
        return this.getOperation.get(key);
    }

    public void remove(String key) {
        this.removeOperation.remove(key);
    }

    public boolean exist(String key) {
        return this.existOperation.exist(key);
    }

    public void shutDown() {
        // A backend with no shutdown step may pass null, as the Redis wrapper does, and this call
        // then does nothing.
        if (null != this.shutDownOperation) {
            shutDownOperation.shutDown();
        }
    }

    /**
     * The Redis and memcached backends both add one and return the counter's new value, applying
     * expire in their own way.
     */
    public Long increment(String key, long expire, TimeUnit timeUnit) {
        return this.incOperation.increment(key, expire, timeUnit);
    }

}
