/*
 * Functional contract that stores a string under a key with no time argument and reports a boolean
 * result.
 */
package wang.ramboll.extend.data.cache.operation;

@FunctionalInterface
public interface SetNoExpireOperation {

    boolean set(String key, String value) throws OperationException ;

}
