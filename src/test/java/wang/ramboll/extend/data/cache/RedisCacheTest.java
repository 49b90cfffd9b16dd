/*
 * Runs the shared backend tests against Redis on localhost:6379 and adds tests that inspect what
 * the cached methods leave in the store. These cover key building from a prefix and named
 * arguments, the write modes, null results, default and zero expiry, a value type passed as an
 * argument, and switching the wrapper off. The shared context lives for the whole class, so a test
 * that changes the wrapper puts it back.
 */
package wang.ramboll.extend.data.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wang.ramboll.extend.data.cache.CachingService.CALLS;
import static wang.ramboll.extend.data.cache.CachingService.RUN;
import static wang.ramboll.extend.data.cache.CachingService.key;

import java.util.List;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import org.junit.jupiter.api.Test;

import wang.ramboll.extend.data.cache.CachingService.User;

/**
 * Besides the shared backend tests: key building, write modes, the value type argument and
 * switching off, on Redis.
 */
class RedisCacheTest extends CacheBackendTest {

    @Override
    CacheWrapper createWrapper() {
        return new DefaultRedisCacheWrapper("localhost", 6379);
    }

    /**
     * Opens its own Lettuce client for a single TTL read and closes it afterwards. In Redis, -1
     * means the key exists without expiry and -2 means it is absent.
     */
    private static long ttl(String key) {
        RedisClient client = RedisClient.create("redis://localhost:6379");
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            return connection.sync().ttl(key);
        } finally {
            client.shutdown();
        }
    }

    @Test
    void keyJoinsPrefixAndKeyArguments() {
        service.keyed(List.of(1, 2), RUN, "a");
        // The list argument appears in the key as [1,2], after the who@ name given by the
        // annotation.
        assertTrue(wrapper.getCacheOperations().exist("keys:who@[1,2]:id@" + RUN));
        service.keyed(List.of(1, 2), RUN, "b");
        // Only the third argument changed, and it is not part of the key, so the second call is a
        // hit.
        assertEquals(1, CALLS.get());
        service.keyed(null, RUN, "a");
        // A null key argument leaves nothing after who@, and the new key misses, so the body runs
        // again.
        assertTrue(wrapper.getCacheOperations().exist("keys:who@:id@" + RUN));
        assertEquals(2, CALLS.get());
    }

    @Test
    void writeModes() {
        service.setEveryCall("every" + RUN);
        service.setEveryCall("every" + RUN);
        // With read off and set on, both calls run (CALLS 1, then 2) and the second result
        // overwrites the first, leaving "2".
        assertEquals("2", wrapper.getCacheOperations().get(key("setEveryCall", "key", "every" + RUN)));
        service.setIfNotExist("once" + RUN);
        service.setIfNotExist("once" + RUN);
        // Both calls run (CALLS 3, then 4), but only the first value, "3", is kept.
        assertEquals("3", wrapper.getCacheOperations().get(key("setIfNotExist", "key", "once" + RUN)));
        service.removed("gone" + RUN);
        assertFalse(wrapper.getCacheOperations().exist(key("removed", "key", "gone" + RUN)));
    }

    @Test
    void nullResultIsCachedOnlyWithCacheNull() {
        assertNull(service.nullCached("null" + RUN));
        assertNull(service.nullCached("null" + RUN));
        // The cached null counts as a hit, so the body ran only once.
        assertEquals(1, CALLS.get());
        service.nullNotCached("null" + RUN);
        service.nullNotCached("null" + RUN);
        // Without cacheNull, both calls run (CALLS 2, then 3) and no entry is written.
        assertEquals(3, CALLS.get());
        assertFalse(wrapper.getCacheOperations().exist(key("nullNotCached", "key", "null" + RUN)));
    }

    @Test
    void expiryIsSixtySecondsByDefaultAndNoneAtZero() throws Exception {
        service.users("ttl" + RUN);
        long ttl = ttl(key("users", "name", "ttl" + RUN));
        // The default of 60 seconds allows for a few seconds spent before the TTL is read.
        assertTrue(ttl > 50 && ttl <= 60, "ttl " + ttl);
        service.noExpiry("forever" + RUN);
        assertEquals(-1, ttl(key("noExpiry", "key", "forever" + RUN)));
    }

    @Test
    void valueTypeArgumentIsTheTypeReadBack() throws Exception {
        service.typed("typed" + RUN, User.class);
        Object cached = service.typed("typed" + RUN, User.class);
        assertEquals(1, CALLS.get());
        // The hit comes back as a User, not a generic map, because of the type argument.
        assertEquals("typed" + RUN, assertInstanceOf(User.class, cached).name);
    }

    @Test
    void disabledWrapperBypassesTheCache() throws Exception {
        // Flipped on the class's shared wrapper, and restored in finally so later tests find
        // caching on.
        wrapper.getCacheInfo().setEnable(false);
        try {
            service.users("off" + RUN);
            service.users("off" + RUN);
            assertEquals(2, CALLS.get());
            // Nothing is written while the wrapper is off, not merely skipped on reads.
            assertFalse(wrapper.getCacheOperations().exist(key("users", "name", "off" + RUN)));
        } finally {
            wrapper.getCacheInfo().setEnable(true);
        }
    }
}
