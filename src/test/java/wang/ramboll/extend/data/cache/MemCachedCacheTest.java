package wang.ramboll.extend.data.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static wang.ramboll.extend.data.cache.CachingService.CALLS;
import static wang.ramboll.extend.data.cache.CachingService.RUN;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class MemCachedCacheTest extends CacheBackendTest {

    @Override
    CacheWrapper createWrapper() {
        return new DefaultMemCachedWrapper("localhost", 11211);
    }

    @Test
    void shutDownMakesEveryCallRunTheMethod() throws Exception {
        DefaultMemCachedWrapper ownWrapper = new DefaultMemCachedWrapper("localhost", 11211);
        try (AnnotationConfigApplicationContext own = CachingService.context(() -> ownWrapper)) {
            CachingService ownService = own.getBean(CachingService.class);
            ownService.users("shut" + RUN);
            ownService.users("shut" + RUN);
            assertEquals(1, CALLS.get());
            ownWrapper.shutDown();
            ownService.users("shut" + RUN);
            ownService.users("shut" + RUN);
            assertEquals(3, CALLS.get());
        }
    }
}
