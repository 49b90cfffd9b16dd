/*
 * Functional contract that reads the string value stored under a key and may throw
 * OperationException.
 */
package wang.ramboll.extend.data.cache.operation;

@FunctionalInterface
public interface GetOperation {

    String get(String key) throws OperationException;

}
