/*
 * Offers three account calls, sign-in, token refresh and sign-out, each in a blocking form, a
 * Future form and a callback form, stacked on one another. The blocking method waits on the Future
 * form. The Future form wraps a promise in a callback and passes it to the callback form. The
 * callback form sends the request through the Session and turns the raw Response into the caller's
 * result. The constructor registers each request and response class under a message name on the
 * Session it was given.
 */
package eu.welvador.api.services.authentication;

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

public class AuthenticationService extends AbstractService {

    public AuthenticationService (Session session) {
        super(session);
        // Holds the session's monitor, so the six registrations go in as one block with respect to
        // other code that synchronizes on the same session.
        synchronized (session) {
            session.getRequests().register("sign_in_request", SignInRequest.class);
            session.getRequests().register("refresh_access_token_request", RefreshAccessTokenRequest.class);
            session.getRequests().register("sign_out_request", SignOutRequest.class);
            session.getResponses().register("sign_in_response", SignInResponse.class);
            session.getResponses().register("refresh_access_token_response", RefreshAccessTokenResponse.class);
            session.getResponses().register("sign_out_response", SignOutResponse.class);
        }
    }

    public AccessTokenInfo signIn(SignInRequest request) throws APIException, InterruptedException {
        Future<AccessTokenInfo> futureResult = signInAsync(request);

        try {
            // Blocks until the returned Future completes; a failure surfaces as an
            // ExecutionException handed to ExecutorUtil.rethrowExecutionException.
            return futureResult.get();
        } catch (ExecutionException e) {
            ExecutorUtil.rethrowExecutionException(e);
        } catch (InterruptedException e) {
            // The request was already passed to the session, so cancel(false) only drops interest
            // in the result without interrupting anything, and the interrupt is then rethrown.
            futureResult.cancel(false);
            throw e;
        }

        // Reached only if rethrowExecutionException returns without throwing; the caller then gets
        // null.
        return null;
    }

    public Future<AccessTokenInfo> signInAsync(SignInRequest request) throws APIException {
        // The promise is the Future handed back, and the DefaultPromiseCallback built on it is
        // what the callback form reports to.
        Promise<AccessTokenInfo> promise = new DefaultPromise<>();
        FutureCallback<AccessTokenInfo> callback = new DefaultPromiseCallback<>(promise);

        signInAsync(request, callback);

        return promise;
    }

    public void signInAsync(SignInRequest request, FutureCallback<AccessTokenInfo> callback) throws APIException {
        FutureCallback<Response> rawCallback = new FutureCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                // The cast relies on the session answering a SignInRequest with a SignInResponse;
                // any other Response type would throw ClassCastException here rather than reach
                // onFailure.
                SignInResponse res = (SignInResponse) result;
                // Passes on the response's own AccessTokenInfo object, not a copy.
                callback.onSuccess(res.getToken());
            }

            @Override
            public void onFailure(Throwable cause) {
                callback.onFailure(cause);
            }
        };

        this.session.sendAsync(request, rawCallback);
    }

    public AccessTokenInfo refreshAccessToken(RefreshAccessTokenRequest request) throws APIException, InterruptedException {
        Future<AccessTokenInfo> futureResult = refreshAccessTokenAsync(request);

        try {
            return futureResult.get();
        } catch (ExecutionException e) {
            ExecutorUtil.rethrowExecutionException(e);
        } catch (InterruptedException e) {
            futureResult.cancel(false);
            throw e;
        }

        return null;
    }

    public Future<AccessTokenInfo> refreshAccessTokenAsync(RefreshAccessTokenRequest request) throws APIException {
        Promise<AccessTokenInfo> promise = new DefaultPromise<>();
        FutureCallback<AccessTokenInfo> callback = new DefaultPromiseCallback<>(promise);

        refreshAccessTokenAsync(request, callback);

        return promise;
    }

    public void refreshAccessTokenAsync(RefreshAccessTokenRequest request, FutureCallback<AccessTokenInfo> callback) throws APIException {
        FutureCallback<Response> rawCallback = new FutureCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                // Same conversion as sign-in, except the reply must be a
                // RefreshAccessTokenResponse for the cast to hold.
                RefreshAccessTokenResponse res = (RefreshAccessTokenResponse) result;
                callback.onSuccess(res.getToken());
            }

            @Override
            public void onFailure(Throwable cause) {
                callback.onFailure(cause);
            }
        };

        this.session.sendAsync(request, rawCallback);
    }

    public void signOut(SignOutRequest request) throws APIException, InterruptedException {
        Future<Void> futureResult = signOutAsync(request);

        try {
            futureResult.get();
        } catch (ExecutionException e) {
            ExecutorUtil.rethrowExecutionException(e);
        } catch (InterruptedException e) {
            futureResult.cancel(false);
            throw e;
        }
    }

    public Future<Void> signOutAsync(SignOutRequest request) throws APIException {
        Promise<Void> promise = new DefaultPromise<>();
        FutureCallback<Void> callback = new DefaultPromiseCallback<>(promise);

        signOutAsync(request, callback);

        return promise;
    }

    public void signOutAsync(SignOutRequest request, final FutureCallback<Void> callback) throws APIException {
        FutureCallback<Response> rawCallback = new FutureCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                // The reply is ignored and not type-checked, and the Void result is null.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable cause) {
                callback.onFailure(cause);
            }
        };

        this.session.sendAsync(request, rawCallback);
    }

}
