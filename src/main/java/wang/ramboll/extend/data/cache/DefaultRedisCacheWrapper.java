/*
 * Builds a Lettuce-backed StringRedisTemplate for a standalone Redis server, or takes a caller's
 * template, and adapts its value operations into CacheOperations tagged as Redis. Shorter
 * constructors fill in a null password, database 0 and no pool config before delegating.
 */
package wang.ramboll.extend.data.cache;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis缓存实现
 */
public class DefaultRedisCacheWrapper extends CacheWrapper {

    /**
     * With every setting null, host and port keep the RedisStandaloneConfiguration defaults and
     * the database is 0.
     */
    public DefaultRedisCacheWrapper() {
        this(
                createRedisTemplate(null, null, null, null, null)
        );
    }

    public DefaultRedisCacheWrapper(RedisTemplate<String, String> redisTemplate) {
        super(
                defaultRedisCacheInfo(), cacheOperation(redisTemplate)
        );
    }

    public DefaultRedisCacheWrapper(String host, int port) {
        this(host, port, null, 0);
    }

    public DefaultRedisCacheWrapper(String host, int port, String password) {
        this(host, port, password, 0);
    }

    public DefaultRedisCacheWrapper(String host, int port, String password, int database) {
        this(createRedisTemplate(host, port, password, database, null));
    }

    public DefaultRedisCacheWrapper(String host, int port, GenericObjectPoolConfig poolConfig) {
        this(host, port, null, 0, poolConfig);
    }

    public DefaultRedisCacheWrapper(String host, int port, String password, GenericObjectPoolConfig poolConfig) {
        this(host, port, password, 0, poolConfig);
    }

    public DefaultRedisCacheWrapper(String host, int port, String password, int database, GenericObjectPoolConfig poolConfig) {
        this(createRedisTemplate(host, port, password, database, poolConfig));
    }

    private static CacheOperations cacheOperation(RedisTemplate<String, String> redisTemplate) {
        return new CacheOperations(
                (key, value, expire, timeUnit) -> {
                    // Both set lambdas report true without condition, because the template's set
                    // returns nothing.
                    redisTemplate.boundValueOps(key).set(value, expire, timeUnit);
                    return true;
                },
                (key, value) -> {
                    redisTemplate.boundValueOps(key).set(value);
                    return true;
                },
                key -> redisTemplate.opsForValue().get(key),
                key -> redisTemplate.delete(key),
                key -> redisTemplate.hasKey(key),
                null,
                (key, expire, timeUnit) -> {
                    Long current = redisTemplate.boundValueOps(key).increment();
                    // getExpire is negative when the key has no TTL, so the expiry is set only
                    // when the counter starts. With expire 60 s, the first call returns 1 and sets
                    // a 60 s TTL. A call 10 s later returns 2 and leaves about 50 s.
                    if (redisTemplate.getExpire(key) < 0 && expire > 0) {
                        redisTemplate.boundValueOps(key).expire(expire, timeUnit);
                    }
                    return current;
                }
        );
    }

    private static CacheInfo defaultRedisCacheInfo() {
        return new CacheInfo(CacheType.Redis);
    }

    private static RedisTemplate<String, String> createRedisTemplate(String host, Integer port, String password, Integer database, GenericObjectPoolConfig poolConfig) {
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
        if (StringUtils.isNotBlank(host)) {
            redisStandaloneConfiguration.setHostName(host);
        }
        if (null != port) {
            redisStandaloneConfiguration.setPort(port);
        }
        if (StringUtils.isNotBlank(password)) {
            redisStandaloneConfiguration.setPassword(password);
        }
        redisStandaloneConfiguration.setDatabase(null == database ? 0 : database);

        // A null poolConfig uses the builder's default pool settings.
        LettucePoolingClientConfiguration lettucePoolingClientConfiguration = null == poolConfig ? LettucePoolingClientConfiguration.builder().build() : LettucePoolingClientConfiguration.builder().poolConfig(poolConfig).build();
        LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(redisStandaloneConfiguration, lettucePoolingClientConfiguration);
        // The factory is created outside the Spring container, so it is initialised here before
        // the template uses it.
        lettuceConnectionFactory.afterPropertiesSet();
        // StringRedisTemplate serializes keys and values as plain strings, matching the JSON and
        // sentinel strings the aspect stores.
        return new StringRedisTemplate(lettuceConnectionFactory);
    }
}
