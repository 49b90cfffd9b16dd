/*
 * Checks that a CacheWrapper built from lambdas over a ConcurrentHashMap can serve as the backend.
 * Both setters just put, and the expiry is ignored, so entries never expire here. get, remove and
 * exist map straight onto the map, and the last two operations are passed as null. Two calls to
 * users must run the body once and leave JSON under the default key.
 */
package wang.ramboll.extend.data.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wang.ramboll.extend.data.cache.CachingService.CALLS;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A wrapper built from the user's own operations serves as the bean.
 */
class CustomCacheTest {

    @Test
    void customOperationsServeAsTheBackend() throws Exception {
        Map<String, String> store = new ConcurrentHashMap<>();
        CacheWrapper custom = new CacheWrapper(new CacheInfo(CacheType.Custom), new CacheOperations(
                (key, value, expire, timeUnit) -> {
                    store.put(key, value);
                    return true;
                }, (key, value) -> {
                    store.put(key, value);
                    return true;
                },
                store::get, store::remove, store::containsKey, null, null));
        // This class does not extend CacheBackendTest, whose per-test reset would otherwise zero
        // the counter.
        CALLS.set(0);
        try (AnnotationConfigApplicationContext context = CachingService.context(() -> custom)) {
            CachingService service = context.getBean(CachingService.class);
            service.users("custom");
            service.users("custom");
            assertEquals(1, CALLS.get());
            // The stored value is the JSON of the returned list, so it holds the name in quotes.
            assertTrue(store.get(CachingService.key("users", "name", "custom")).contains("\"custom\""));
        }
    }
}
