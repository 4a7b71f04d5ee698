/*
 * Application-side authentication failure, a subtype of AuthenticationException, registered under
 * the code application_authentication.
 */
package eu.welvador.api.services;

public class ApplicationAuthenticationException extends AuthenticationException {

	public ApplicationAuthenticationException() {
		super("Application authentication error.");
	}

	public ApplicationAuthenticationException(String message) {
		super(message);
	}

}
