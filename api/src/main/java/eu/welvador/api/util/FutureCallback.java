/*
 * Receives either a response on success or the failure cause.
 */
package eu.welvador.api.util;

public interface FutureCallback<T> {
    void onSuccess(T response);
    void onFailure(Throwable cause);
}
