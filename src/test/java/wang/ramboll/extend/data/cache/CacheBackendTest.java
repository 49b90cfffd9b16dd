/*
 * Defines the read-through, expiry, counter and direct-operation tests once, and each subclass
 * runs them against the backend that its createWrapper returns. One Spring context per test class
 * is started before all tests and closed after them, and the tests reach the store through the
 * wrapper bean's operations. Keys carry RUN, so entries left on the server by earlier runs do not
 * interfere, and CALLS is zeroed before each test so every count starts from 0.
 */
package wang.ramboll.extend.data.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wang.ramboll.extend.data.cache.CachingService.CALLS;
import static wang.ramboll.extend.data.cache.CachingService.RUN;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import wang.ramboll.extend.data.cache.CachingService.User;

/**
 * Read-through caching, the counter and the direct operations on one real backend.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class CacheBackendTest {

    AnnotationConfigApplicationContext context;
    CachingService                     service;
    CacheWrapper                       wrapper;

    abstract CacheWrapper createWrapper();

    /**
     * The PER_CLASS lifecycle lets this method be non-static and fill the instance fields that all
     * tests share.
     */
    @BeforeAll
    void start() {
        context = CachingService.context(this::createWrapper);
        service = context.getBean(CachingService.class);
        // Looked up by its bean name, which gives the same instance registered in the context, so
        // direct reads see what the cached methods stored.
        wrapper = context.getBean(CacheConfiguration.CACHE_WRAPPER_BEAN_NAME, CacheWrapper.class);
    }

    @AfterAll
    void stop() {
        context.close();
    }

    @BeforeEach
    void resetCalls() {
        CALLS.set(0);
    }

    @Test
    void readThroughStoresJsonAndRebuildsTheGenericReturnType() throws Exception {
        List<User> first = service.users("ann" + RUN);
        String json = wrapper.getCacheOperations().get(CachingService.key("users", "name", "ann" + RUN));
        // The stored JSON must carry the date in the second-precision pattern, not as a number.
        assertTrue(json.contains("\"born\":\"2020-01-02 03:04:05\""), json);

        List<User> second = service.users("ann" + RUN);
        // The second call is served from the cache, so the body has run only once.
        assertEquals(1, CALLS.get());
        assertEquals("ann" + RUN, second.get(0).name);
        // The dates match because the source date has no milliseconds to lose in formatting.
        assertEquals(first.get(0).born, second.get(0).born);

        // shortLived has a 1-unit expiry: its first call runs (CALLS 2), the second is a hit
        // (still 2), and after the sleep the entry is gone, so the third runs (3).
        service.shortLived("short" + RUN);
        service.shortLived("short" + RUN);
        assertEquals(2, CALLS.get());
        Thread.sleep(2500);
        service.shortLived("short" + RUN);
        assertEquals(3, CALLS.get());
    }

    @Test
    void counterCountsWithinItsWindow() throws Exception {
        CacheOperations operations = wrapper.getCacheOperations();
        String key = "counter" + RUN;
        // The first increment creates the counter at 1, and once the 1-second window has passed,
        // the count restarts at 1.
        assertEquals(1L, operations.increment(key, 1, TimeUnit.SECONDS));
        assertEquals(2L, operations.increment(key, 1, TimeUnit.SECONDS));
        assertEquals(3L, operations.increment(key, 1, TimeUnit.SECONDS));
        Thread.sleep(2500);
        assertEquals(1L, operations.increment(key, 1, TimeUnit.SECONDS));
    }

    @Test
    void directOperations() throws Exception {
        CacheOperations operations = wrapper.getCacheOperations();
        String key = "direct" + RUN;
        // A key that was never set must report absent and read as null.
        assertFalse(operations.exist(key));
        assertNull(operations.get(key));
        operations.set(key, "one", 60, TimeUnit.SECONDS);
        assertEquals("one", operations.get(key));
        assertTrue(operations.exist(key));
        // setNoExpire overwrites the value that set stored.
        operations.setNoExpire(key, "two");
        assertEquals("two", operations.get(key));
        operations.remove(key);
        assertFalse(operations.exist(key));
    }
}
