package eu.welvador.api.services;

/**
 * Stands for a request that got no reply within the configured request timeout.
 */
public class TimeoutException extends APIException {
    public TimeoutException(String message) {
        super(message);
    }
}
