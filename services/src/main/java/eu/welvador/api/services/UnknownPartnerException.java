/*
 * Invalid argument for a partner that is unknown, registered as unknown_partner.
 */
package eu.welvador.api.services;

public class UnknownPartnerException extends InvalidArgumentException {

	public UnknownPartnerException() {
		super("Unknown partner.");
	}

	public UnknownPartnerException(String message) {
		super(message);
	}

}
