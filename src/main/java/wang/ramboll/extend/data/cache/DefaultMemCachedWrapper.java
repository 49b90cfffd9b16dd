/*
 * Connects an xmemcached client to a single memcached server and adapts it into CacheOperations,
 * tagging the settings as MemCached. Each lambda calls one client method and rethrows its checked
 * exceptions as OperationException. Expiries go through expireSeconds because the client takes
 * whole seconds. shutDown disables the cache before it closes the client.
 */
package wang.ramboll.extend.data.cache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.auth.AuthInfo;
import net.rubyeye.xmemcached.exception.MemcachedException;

import org.apache.commons.lang3.StringUtils;

import wang.ramboll.extend.data.cache.operation.OperationException;

/**
 * 内存缓存实现
 */
public class DefaultMemCachedWrapper extends CacheWrapper {

    /**
     * Null credentials and pool size leave the client without authentication and with the
     * builder's default pool.
     */
    public DefaultMemCachedWrapper(String host, int port) {
        super(defaultMemCachedCacheInfo(), cacheOperations(createMemCachedClient(
                host, port, null, null, null)));
    }

    public DefaultMemCachedWrapper(String host, int port, String userName, String password) {
        super(defaultMemCachedCacheInfo(), cacheOperations(createMemCachedClient(
                host, port, userName, password, null)));
    }

    public DefaultMemCachedWrapper(String host, int port, Integer connectionPoolSize) {
        super(defaultMemCachedCacheInfo(), cacheOperations(createMemCachedClient(
                host, port, null, null, connectionPoolSize)));
    }

    public DefaultMemCachedWrapper(String host, int port, String userName, String password, Integer connectionPoolSize) {
        super(defaultMemCachedCacheInfo(), cacheOperations(createMemCachedClient(
                host, port, userName, password, connectionPoolSize)));
    }

    /**
     * Lambdas are passed in the order the constructor expects: set with expiry, set without, get,
     * remove, exist, shutdown, increment.
     */
    private static CacheOperations cacheOperations(MemcachedClient memcachedClient) {
        return new CacheOperations(
                (key, value, expire, timeUnit) -> {
                    try {
                        return memcachedClient.set(key, expireSeconds(expire, timeUnit), value);
                    } catch (TimeoutException e) {
                        throw new OperationException(e.getMessage(), e.getCause());
                    } catch (InterruptedException e) {
                        throw new OperationException(e.getMessage(), e.getCause());
                    } catch (MemcachedException e) {
                        throw new OperationException(e.getMessage(), e.getCause());
                    }
                }, (key, value) -> {
            try {
                // An expiry of 0 tells memcached to keep the entry until it is evicted.
                return memcachedClient.set(key, 0, value);
            } catch (TimeoutException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (InterruptedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (MemcachedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            }
        }, key -> {
            try {
                // A miss returns null, which the aspect treats as no cached value.
                return memcachedClient.get(key);
            } catch (TimeoutException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (InterruptedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (MemcachedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            }
        }, key -> {
            try {
                // The delete result is discarded, so removing an absent key raises nothing.
                memcachedClient.delete(key);
            } catch (TimeoutException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (InterruptedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (MemcachedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            }
        }, key -> {
            try {
                // Existence is tested by fetching the whole value and checking it against null.
                return memcachedClient.get(key) != null;
            } catch (TimeoutException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (InterruptedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (MemcachedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            }
        }, () -> {
            try {
                memcachedClient.shutdown();
            } catch (IOException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            }
        }, (key, expire, timeUnit) -> {
            try {
                // The arguments are delta 1, initial value 1 when the key is absent, the client's
                // operation timeout, and the expiry in seconds.
                return memcachedClient.incr(key, 1L, 1L,
                        memcachedClient.getOpTimeout(), expireSeconds(expire, timeUnit));
            } catch (TimeoutException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (InterruptedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            } catch (MemcachedException e) {
                throw new OperationException(e.getMessage(), e.getCause());
            }
        }
        );
    }

    /**
     * The expiry is truncated to whole seconds, so 1500 ms gives 1, and a positive expiry keeps at
     * least 1 s so that 500 ms does not become 0, which memcached treats as never expiring. Values
     * above 2592000 s are read by memcached as an absolute Unix time.
     */
    private static int expireSeconds(long expire, TimeUnit timeUnit) {
        return (int) (expire > 0 ? Math.max(1, timeUnit.toSeconds(expire)) : 0);
    }

    private static CacheInfo defaultMemCachedCacheInfo() {
        return new CacheInfo(CacheType.MemCached);
    }

    /**
     * Authentication is added only when userName is not blank. The pool size applies only above 1,
     * so null, 0 or 1 keeps the builder default. A build failure surfaces as OperationException.
     */
    private static MemcachedClient createMemCachedClient(String host, int port, String userName, String password, Integer connectionPoolSize) {
        InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
        MemcachedClientBuilder builder = new XMemcachedClientBuilder(Arrays
                .asList(inetSocketAddress));
        if (StringUtils.isNotBlank(userName)) {
            builder.addAuthInfo(inetSocketAddress, AuthInfo.typical(userName, password));
        }
        if (connectionPoolSize != null && connectionPoolSize > 1) {
            builder.setConnectionPoolSize(connectionPoolSize);
        }

        try {
            return builder.build();
        } catch (IOException e) {
            throw new OperationException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Clears the enable flag before closing the client, so intercepted methods then run uncached
     * instead of reaching a closed client.
     */
    public void shutDown() {
        super.getCacheInfo().setEnable(false);
        super.getCacheOperations().shutDown();
    }
}
