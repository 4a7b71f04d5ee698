/*
 * Offers two account calls, fetching account info and banning an account, each as a blocking, a
 * Future and a callback form, and the first two forms funnel into the callback form. The
 * constructor registers both request and response message names on the shared session under its
 * lock, after the base constructor has registered the error codes. The callback form hands a
 * request to session.sendAsync and translates the reply for the caller's callback. The Future form
 * wraps a new DefaultPromise in a DefaultPromiseCallback and returns that promise, and the
 * blocking form waits on it.
 */
package eu.welvador.api.services.account;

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

public class AccountService extends AbstractService {

	public AccountService(Session session) {
		super(session);

		synchronized (session) {
			session.getRequests().register("retrieve_account_info_request", RetrieveAccountInfoRequest.class);
			session.getRequests().register("ban_account_request", BanAccountRequest.class);

			session.getResponses().register("retrieve_account_info_response", RetrieveAccountInfoResponse.class);
			session.getResponses().register("ban_account_response", BanAccountResponse.class);
		}
	}

	/**
	 * <p>
	 * Запрашивает информацию об аккаунте клиента.
	 * </p>
	 * 
	 * @param accountId Идентификатор аккаунта клиента.
	 * @return Информация об аккаунте клиента.
	 * @throws APIException
	 * @throws InterruptedException
	 */
	public AccountInfo retrieveAccountInfo(String accountId) throws APIException, InterruptedException {
		Future<AccountInfo> future = retrieveAccountInfoAsync(accountId);

		try {
			return future.get();
		} catch (ExecutionException e) {
			ExecutorUtil.rethrowExecutionException(e);
			return null; // should never happen
		} catch (InterruptedException e) {
			// Interrupted while waiting: cancel the pending future without asking for
			// interruption, then rethrow so the interrupt reaches the caller.
			future.cancel(false);
			throw e;
		}
	}

	/**
	 * Returns the promise the callback was built around, right after handing the request to the
	 * session, without waiting for a reply.
	 */
	public Future<AccountInfo> retrieveAccountInfoAsync(String accountId) throws APIException {
		Promise<AccountInfo> promise = new DefaultPromise<AccountInfo>();
		FutureCallback<AccountInfo> callback = new DefaultPromiseCallback<AccountInfo>(promise);

		retrieveAccountInfoAsync(accountId, callback);

		return promise;
	}

	public void retrieveAccountInfoAsync(String accountId, final FutureCallback<AccountInfo> callback)
			throws APIException {
		RetrieveAccountInfoRequest request = new RetrieveAccountInfoRequest();
		request.setAccountId(accountId);

		session.sendAsync(request, new FutureCallback<Response>() {
			@Override
			public void onSuccess(Response result) {
				RetrieveAccountInfoResponse res = (RetrieveAccountInfoResponse) result;
				// The cast expects the reply to be a RetrieveAccountInfoResponse; only its
				// AccountInfo is passed on.
				callback.onSuccess(res.getAccountInfo());
			}

			@Override
			public void onFailure(Throwable cause) {
				callback.onFailure(cause);
			}
		});
	}

	/**
	 * <p>
	 * Устанавливает на аккаунт бан.
	 * </p>
	 * 
	 * @param request Запрос на бан аккаунта.
	 * @throws APIException
	 * @throws InterruptedException
	 */
	public void banAccount(BanAccountRequest request) throws APIException, InterruptedException {
		Future<Void> future = banAccountAsync(request);

		try {
			future.get();
		} catch (ExecutionException e) {
			ExecutorUtil.rethrowExecutionException(e);
		} catch (InterruptedException e) {
			future.cancel(false);
			throw e;
		}
	}

	public Future<Void> banAccountAsync(BanAccountRequest request) throws APIException {
		Promise<Void> promise = new DefaultPromise<Void>();
		FutureCallback<Void> callback = new DefaultPromiseCallback<Void>(promise);

		banAccountAsync(request, callback);

		return promise;
	}

	public void banAccountAsync(BanAccountRequest request, final FutureCallback<Void> callback) throws APIException {
		session.sendAsync(request, new FutureCallback<Response>() {
			@Override
			public void onSuccess(Response result) {
				// BanAccountResponse carries no fields, so success is reported as null for the
				// Void result.
				callback.onSuccess(null);
			}

			@Override
			public void onFailure(Throwable cause) {
				callback.onFailure(cause);
			}
		});
	}

}
