/*
 * Provides the annotated bean and the context setup that the cache tests share. context registers
 * CacheConfiguration and this class, then the wrapper under CACHE_WRAPPER_BEAN_NAME, before
 * refreshing, and the supplier lets each test pick its backend. Each @Cacheable method bumps the
 * counter only when its body runs, so a test tells a hit from a run by the count, and key rebuilds
 * a stored key so tests can read entries directly.
 */
package wang.ramboll.extend.data.cache;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import wang.ramboll.extend.data.cache.annotation.CacheKeyParam;
import wang.ramboll.extend.data.cache.annotation.CacheValueTypeParam;
import wang.ramboll.extend.data.cache.annotation.Cacheable;

/**
 * The bean whose cached methods the tests call, in a context joined as a user joins the library.
 * CALLS counts how often a method body ran.
 */
public class CachingService {

    static final AtomicInteger CALLS = new AtomicInteger();
    /**
     * Taken once per JVM and appended to test keys, so values left on a shared server by an
     * earlier run never match.
     */
    static final String        RUN   = Long.toString(System.nanoTime());

    static AnnotationConfigApplicationContext context(Supplier<CacheWrapper> wrapper) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(CacheConfiguration.class, CachingService.class);
        // Registered before refresh, so the wrapper exists when the context creates its
        // singletons.
        context.registerBean(CacheConfiguration.CACHE_WRAPPER_BEAN_NAME, CacheWrapper.class, wrapper);
        context.refresh();
        return context;
    }

    /**
     * The key that the default prefix gives to a method with one unnamed key parameter.
     */
    static String key(String method, String parameter, String value) {
        // For example, key("users", "name", "ann7") gives the class name followed by
        // ".users:name@ann7".
        return CachingService.class.getName() + "." + method + ":" + parameter + "@" + value;
    }

    public static class User {
        public String name;
        public Date   born;

        /**
         * Jackson needs the public no-argument constructor and public fields to rebuild a User
         * from cached JSON.
         */
        public User() {
        }

        User(String name) throws ParseException {
            this.name = name;
            // A fixed date with no milliseconds, so a round trip through the second-precision
            // format returns an equal Date.
            this.born = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05");
        }
    }

    @Cacheable
    public List<User> users(@CacheKeyParam String name) throws ParseException {
        CALLS.incrementAndGet();
        return List.of(new User(name));
    }

    @Cacheable(expire = 1)
    public int shortLived(@CacheKeyParam String key) {
        return CALLS.incrementAndGet();
    }

    /**
     * RedisCacheTest expects the key keys:who@…:id@…, so "1->id" adds the second argument as id,
     * the entry with index x adds nothing, and the third argument stays out of the key.
     */
    @Cacheable(keyPrefix = "keys", keyParamIndexes = {"1->id", "x->skipped"})
    public String keyed(@CacheKeyParam("who") Object who, Object id, Object ignored) {
        CALLS.incrementAndGet();
        return "keyed";
    }

    /**
     * RedisCacheTest expects this to run on every call and to overwrite the stored value each
     * time.
     */
    @Cacheable(read = false, set = true)
    public int setEveryCall(@CacheKeyParam String key) {
        return CALLS.incrementAndGet();
    }

    /**
     * RedisCacheTest expects this to run on every call but to keep the value written first.
     */
    @Cacheable(read = false)
    public int setIfNotExist(@CacheKeyParam String key) {
        return CALLS.incrementAndGet();
    }

    /**
     * RedisCacheTest expects no entry to remain under this key after the call.
     */
    @Cacheable(remove = true)
    public int removed(@CacheKeyParam String key) {
        return CALLS.incrementAndGet();
    }

    @Cacheable(cacheNull = true)
    public String nullCached(@CacheKeyParam String key) {
        CALLS.incrementAndGet();
        return null;
    }

    @Cacheable
    public String nullNotCached(@CacheKeyParam String key) {
        CALLS.incrementAndGet();
        return null;
    }

    /**
     * RedisCacheTest expects the entry to have no expiry (TTL -1).
     */
    @Cacheable(expire = 0)
    public int noExpiry(@CacheKeyParam String key) {
        return CALLS.incrementAndGet();
    }

    @Cacheable
    public Object typed(@CacheKeyParam String key, @CacheValueTypeParam Type type) throws ParseException {
        CALLS.incrementAndGet();
        return new User(key);
    }
}
