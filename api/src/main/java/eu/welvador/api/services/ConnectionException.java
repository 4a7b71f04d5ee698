package eu.welvador.api.services;

/**
 * Stands for a failure of the connection to the server.
 */
public class ConnectionException extends APIException {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
