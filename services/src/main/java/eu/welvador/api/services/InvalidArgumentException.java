/*
 * Base for bad arguments such as unknown accounts, partners, products or prices.
 */
package eu.welvador.api.services;

public class InvalidArgumentException extends ProtocolException {

	public InvalidArgumentException() {
		super("Invalid argument.");
	}

	public InvalidArgumentException(String message) {
		super(message);
	}
	
}
