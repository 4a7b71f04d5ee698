package eu.welvador.api.services;

/**
 * Stands for a connection that could not be established or was lost.
 */
public class FailedConnectionException extends ConnectionException {
    public FailedConnectionException() {
        this("Connection failed.");
    }

    public FailedConnectionException(String message) {
        super(message);
    }

    public FailedConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public FailedConnectionException(Throwable cause) {
        this("Connection failed: " + cause.getMessage(), cause);
    }
}
