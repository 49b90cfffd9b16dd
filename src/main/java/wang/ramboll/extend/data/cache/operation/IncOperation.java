/*
 * Functional contract that increments a key, taking an expire amount in the given TimeUnit and
 * returning a Long that may be null, with no checked exception.
 */
package wang.ramboll.extend.data.cache.operation;

import java.util.concurrent.TimeUnit;

@FunctionalInterface
public interface IncOperation {

    Long increment(String key, long expire, TimeUnit timeUnit);

}
