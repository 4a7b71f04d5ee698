/*
 * Account-side authorization failure, a subtype of AuthorizationException, registered under the
 * code account_authorization.
 */
package eu.welvador.api.services;

public class AccountAuthorizationException extends AuthorizationException {

	public AccountAuthorizationException() {
		super("Account authorization error.");
	}

	public AccountAuthorizationException(String message) {
		super(message);
	}

}
