/*
 * Invalid operation raised when funds run short, registered under the code insufficient_funds.
 */
package eu.welvador.api.services;

public class InsufficientFundsException extends InvalidOperationException {

	public InsufficientFundsException() {
		super("Not enough funds.");
	}

	public InsufficientFundsException(String message) {
		super(message);
	}

}
