/*
 * Base for authentication failures, narrowed by subclasses to the application or account side.
 */
package eu.welvador.api.services;

public class AuthenticationException extends ProtocolException {

	public AuthenticationException() {
		super("Authentication error.");
	}

	public AuthenticationException(String message) {
		super(message);
	}

}
