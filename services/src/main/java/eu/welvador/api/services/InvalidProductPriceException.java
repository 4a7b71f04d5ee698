/*
 * Invalid argument specific to product prices, registered under the code invalid_product_price.
 */
package eu.welvador.api.services;

public class InvalidProductPriceException extends InvalidArgumentException {

	public InvalidProductPriceException() {
		super("Invalid product price is specified.");
	}

	public InvalidProductPriceException(String message) {
		super(message);
	}

}
