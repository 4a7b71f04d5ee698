package eu.welvador.api.services;

/**
 * Stands for a use of a session or connection that has been closed.
 */
public class ClosedConnectionException extends ConnectionException {
    public ClosedConnectionException() {
        this("Connection closed.");
    }

    public ClosedConnectionException(String message) {
        super(message);
    }
}
