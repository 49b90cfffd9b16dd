/*
 * Functional contract that stores a string under a key, with the time amount read in the given
 * TimeUnit, and returns a boolean.
 */
package wang.ramboll.extend.data.cache.operation;

import java.util.concurrent.TimeUnit;

@FunctionalInterface
public interface SetOperation {

    boolean set(String key, String value, long time, TimeUnit timeUnit) throws OperationException ;

}
