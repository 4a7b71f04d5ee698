/*
 * Invalid operation for a purchase that cannot be cancelled, registered as
 * non_cancellable_purchase.
 */
package eu.welvador.api.services;

public class NonCancellablePurchaseException extends InvalidOperationException {

	public NonCancellablePurchaseException() {
		super("Could not cancel purchase transaction.");
	}

	public NonCancellablePurchaseException(String message) {
		super(message);
	}

}
