/*
 * Shows the library from a main method. It picks a memcached or Redis wrapper from the first
 * argument, registers it with CacheConfiguration and a small service in a Spring context, and
 * calls greet twice for each of two names. Comparing RUNS before and after each call tells whether
 * the body ran. Within the 5-unit expiry, the second call for a name is expected to print "from
 * cache".
 */
package wang.ramboll.extend.data.cache.example;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import wang.ramboll.extend.data.cache.CacheConfiguration;
import wang.ramboll.extend.data.cache.CacheWrapper;
import wang.ramboll.extend.data.cache.DefaultMemCachedWrapper;
import wang.ramboll.extend.data.cache.DefaultRedisCacheWrapper;
import wang.ramboll.extend.data.cache.annotation.CacheKeyParam;
import wang.ramboll.extend.data.cache.annotation.Cacheable;

/**
 * Example: caches one method on Redis or memcached. Arguments: redis|memcached HOST PORT.
 */
public class CacheExample {

    private static final AtomicInteger RUNS = new AtomicInteger();

    public static class GreetingService {

        @Cacheable(expire = 5)
        public String greet(@CacheKeyParam String name) {
            RUNS.incrementAndGet();
            return "Hello " + name;
        }
    }

    public static void main(String[] args) {
        // Needs three arguments; with fewer, the index throws ArrayIndexOutOfBoundsException.
        String host = args[1];
        int port = Integer.parseInt(args[2]);
        // Any first argument other than "memcached", including a misspelling, selects Redis.
        CacheWrapper wrapper = "memcached".equals(args[0])
                ? new DefaultMemCachedWrapper(host, port)
                : new DefaultRedisCacheWrapper(host, port);

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(CacheConfiguration.class, GreetingService.class);
        // Registered before refresh under the name CacheConfiguration uses, wrapping the wrapper
        // already built above.
        context.registerBean(CacheConfiguration.CACHE_WRAPPER_BEAN_NAME, CacheWrapper.class, () -> wrapper);
        context.refresh();

        GreetingService service = context.getBean(GreetingService.class);
        for (String name : new String[] {"ann", "bob"}) {
            for (int call = 1; call <= 2; call++) {
                // Snapshot taken before the call, so a rise afterwards means the method body ran.
                int runs = RUNS.get();
                String result = service.greet(name);
                System.out.println("greet(" + name + ") call " + call + ": " + result
                        + (RUNS.get() > runs ? " (method ran)" : " (from cache)"));
            }
        }

        // Only the memcached wrapper has shutDown called, and that happens before the context
        // closes.
        if (wrapper instanceof DefaultMemCachedWrapper) {
            ((DefaultMemCachedWrapper) wrapper).shutDown();
        }
        context.close();
    }
}
