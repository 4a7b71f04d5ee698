/*
 * Invalid operation for an unavailable account, registered under the code unavailable_account.
 */
package eu.welvador.api.services;

public class UnavailableAccountException extends InvalidOperationException {

	public UnavailableAccountException() {
		super("Account is unavailable.");
	}

	public UnavailableAccountException(String message) {
		super(message);
	}

}
