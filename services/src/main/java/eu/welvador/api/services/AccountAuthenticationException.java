/*
 * Account-side authentication failure, a subtype of AuthenticationException, registered under the
 * code account_authentication.
 */
package eu.welvador.api.services;

public class AccountAuthenticationException extends AuthenticationException {

	public AccountAuthenticationException() {
		super("Account authentication error.");
	}

	public AccountAuthenticationException(String message) {
		super(message);
	}

}
