/*
 * Invalid argument for an account that is unknown, registered as unknown_account.
 */
package eu.welvador.api.services;

public class UnknownAccountException extends InvalidArgumentException {

	public UnknownAccountException() {
		super("Unknown account.");
	}

	public UnknownAccountException(String message) {
		super(message);
	}

}
