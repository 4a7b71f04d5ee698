/*
 * Exposes three billing operations over a shared Session, each in three layered forms: a blocking
 * method calls the Future-returning one, which wraps a new promise in a DefaultPromiseCallback and
 * calls the callback form, which sends the request through session.sendAsync. In each callback
 * form an anonymous FutureCallback adapts the raw Response to the caller's result type and passes
 * failures through unchanged. The constructor registers the three request and three response
 * classes by name with the session.
 */
package eu.welvador.api.services.billing;

import eu.welvador.api.services.APIException;
import eu.welvador.api.services.AbstractService;
import eu.welvador.api.services.Response;
import eu.welvador.api.services.Session;
import eu.welvador.api.util.DefaultPromise;
import eu.welvador.api.util.DefaultPromiseCallback;
import eu.welvador.api.util.ExecutorUtil;
import eu.welvador.api.util.FutureCallback;
import eu.welvador.api.util.Promise;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class BillingService extends AbstractService {

    public BillingService(Session session) {
        super(session);
        // Registration runs under the session's monitor, so services built for one session on
        // separate threads cannot interleave their register calls; this excludes only code that
        // also synchronizes on the session.
        synchronized(session) {
            session.getRequests().register("obtain_new_purchase_id_request", ObtainNewPurchaseIdRequest.class);
            session.getRequests().register("make_purchase_request", MakePurchaseRequest.class);
            session.getRequests().register("cancel_purchase_request", CancelPurchaseRequest.class);
            session.getResponses().register("obtain_new_purchase_id_response", ObtainNewPurchaseIdResponse.class);
            session.getResponses().register("make_purchase_response", MakePurchaseResponse.class);
            session.getResponses().register("cancel_purchase_response", CancelPurchaseResponse.class);
        }
    }

    /**
     * Blocks until the id arrives; on interruption the pending future is cancelled without
     * interrupting its task and the same InterruptedException is rethrown to the caller.
     */
    public String obtainNewPurchaseId() throws APIException, InterruptedException {
        Future<String> future = obtainNewPurchaseIdAsync();
        try {
            return future.get();
        } catch (ExecutionException e) {
            ExecutorUtil.rethrowExecutionException(e);
        } catch (InterruptedException e) {
            future.cancel(false);
            throw e;
        }
        // Reached only if rethrowExecutionException returns without throwing; the caller then
        // receives null instead of an id.
        return null;
    }

    /**
     * The promise itself is returned as the Future, and the DefaultPromiseCallback built around it
     * is the callback the response adapter reports to.
     */
    public Future<String> obtainNewPurchaseIdAsync() throws APIException {
        Promise<String> promise = new DefaultPromise<>();
        FutureCallback<String> callback = new DefaultPromiseCallback<>(promise);
        obtainNewPurchaseIdAsync(callback);
        return promise;
    }

    public void obtainNewPurchaseIdAsync(final FutureCallback<String> callback) throws APIException {
        ObtainNewPurchaseIdRequest request = new ObtainNewPurchaseIdRequest();
        session.sendAsync(request, new FutureCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                // The cast assumes the session delivered an ObtainNewPurchaseIdResponse; any other
                // Response type throws ClassCastException here rather than reaching
                // callback.onFailure.
                ObtainNewPurchaseIdResponse res = (ObtainNewPurchaseIdResponse) result;
                callback.onSuccess(res.getPurchaseId());
            }

            @Override
            public void onFailure(Throwable cause) {
                callback.onFailure(cause);
            }
        });
    }

    /**
     * Same blocking pattern as obtainNewPurchaseId, but with no result: returning normally means
     * only that no exception came back from the future.
     */
    public void makePurchase(MakePurchaseRequest request) throws APIException, InterruptedException {
        Future<Void> future = makePurchaseAsync(request);
        try {
            future.get();
        } catch (ExecutionException e) {
            ExecutorUtil.rethrowExecutionException(e);
        } catch (InterruptedException e) {
            future.cancel(false);
            throw e;
        }
    }

    public Future<Void> makePurchaseAsync(MakePurchaseRequest request) throws APIException {
        Promise<Void> promise = new DefaultPromise<>();
        FutureCallback<Void> callback = new DefaultPromiseCallback<>(promise);
        makePurchaseAsync(request, callback);
        return promise;
    }

    public void makePurchaseAsync(MakePurchaseRequest request, final FutureCallback<Void> callback) throws APIException {
        session.sendAsync(request, new FutureCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                // The response carries no data, so success is reported as null and the Response
                // object is never inspected.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable cause) {
                callback.onFailure(cause);
            }
        });
    }

    /**
     * The request is sent exactly as the caller filled it; no field is checked or defaulted in
     * this class.
     */
    public void cancelPurchase(CancelPurchaseRequest request) throws APIException, InterruptedException {
        Future<Void> future = cancelPurchaseAsync(request);
        try {
            future.get();
        } catch (ExecutionException e) {
            ExecutorUtil.rethrowExecutionException(e);
        } catch (InterruptedException e) {
            future.cancel(false);
            throw e;
        }
    }

    public Future<Void> cancelPurchaseAsync(CancelPurchaseRequest request) throws APIException {
        Promise<Void> promise = new DefaultPromise<>();
        FutureCallback<Void> callback = new DefaultPromiseCallback<>(promise);
        cancelPurchaseAsync(request, callback);
        return promise;
    }

    public void cancelPurchaseAsync(CancelPurchaseRequest request, final FutureCallback<Void> callback) throws APIException {
        session.sendAsync(request, new FutureCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                // As with makePurchaseAsync, the result object is ignored and only completion is
                // signalled.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable cause) {
                callback.onFailure(cause);
            }
        });
    }
}
