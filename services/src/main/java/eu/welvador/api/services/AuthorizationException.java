/*
 * Base for authorization failures, narrowed by subclasses to the application or account side.
 */
package eu.welvador.api.services;

public class AuthorizationException extends ProtocolException {

	public AuthorizationException() {
		super("Authorization error.");
	}

	public AuthorizationException(String message) {
		super(message);
	}
	
}
