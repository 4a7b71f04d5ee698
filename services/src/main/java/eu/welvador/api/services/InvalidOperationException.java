/*
 * Base for refused operations such as insufficient funds or an unavailable account.
 */
package eu.welvador.api.services;

public class InvalidOperationException extends ProtocolException {

	public InvalidOperationException() {
		super("Invalid operation.");
	}

	public InvalidOperationException(String message) {
		super(message);
	}
	
}
