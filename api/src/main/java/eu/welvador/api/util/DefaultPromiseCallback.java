/*
 * Adapts a FutureCallback to a Promise by forwarding each outcome to the promise's setters and
 * discarding their boolean results.
 */
package eu.welvador.api.util;

public class DefaultPromiseCallback<T> implements FutureCallback<T> {
    private final Promise<T> promise;

    public DefaultPromiseCallback(Promise<T> promise) {
        this.promise = promise;
    }

    @Override
    public void onSuccess(T response) {
        promise.setSuccess(response);
    }

    @Override
    public void onFailure(Throwable cause) {
        promise.setFailure(cause);
    }
}
