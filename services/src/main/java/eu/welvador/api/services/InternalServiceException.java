/*
 * Protocol error for failures inside the service, registered under the code internal_service.
 */
package eu.welvador.api.services;

public class InternalServiceException extends ProtocolException {

	public InternalServiceException() {
		super("Internal service error.");
	}

	public InternalServiceException(String message) {
		super(message);
	}

}
