/*
 * A Future whose outcome is set from outside through setSuccess or setFailure.
 */
package eu.welvador.api.util;

import java.util.concurrent.Future;

public interface Promise<T> extends Future<T> {
    boolean setSuccess(T result);
    boolean setFailure(Throwable cause);

    boolean isSuccess();
}
