/*
 * Single-method cache contract that asks whether a key exists and may throw OperationException.
 */
package wang.ramboll.extend.data.cache.operation;

public interface ExistOperation {

    boolean exist(String key) throws OperationException;

}
