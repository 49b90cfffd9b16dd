/*
 * Functional contract that deletes a key, returns nothing and may throw OperationException.
 */
package wang.ramboll.extend.data.cache.operation;

@FunctionalInterface
public interface RemoveOperation {

    void remove(String key) throws OperationException;

}
