package wang.ramboll.extend.data.cache.operation;

/**
 * A failed cache operation. It is unchecked, so the operations need not declare it.
 */
public class OperationException extends RuntimeException {

    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }

}
