/*
 * Invalid argument for a product that is unknown, registered as unknown_product.
 */
package eu.welvador.api.services;

public class UnknownProductException extends InvalidArgumentException {

	public UnknownProductException() {
		super("Unknown product.");
	}

	public UnknownProductException(String message) {
		super(message);
	}

}
