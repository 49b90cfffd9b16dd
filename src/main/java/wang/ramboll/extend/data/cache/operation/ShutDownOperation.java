/*
 * Functional shutdown callback with no arguments and no result that declares no checked exception.
 */
package wang.ramboll.extend.data.cache.operation;

@FunctionalInterface
public interface ShutDownOperation {

    void shutDown();

}
