package eu.welvador.api.services;

/**
 * Checked base of every exception that the API throws.
 */
public class APIException extends Exception {
    public APIException(String message) {
        super(message);
    }

    public APIException(String message, Throwable cause) {
        super(message, cause);
    }
}
