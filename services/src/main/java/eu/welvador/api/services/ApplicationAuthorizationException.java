/*
 * Application-side authorization failure, a subtype of AuthorizationException, registered under
 * the code application_authorization.
 */
package eu.welvador.api.services;

public class ApplicationAuthorizationException extends AuthorizationException {

	public ApplicationAuthorizationException() {
		super("Application authorization error.");
	}

	public ApplicationAuthorizationException(String message) {
		super(message);
	}

}
