/*
 * Signals a connection failure from an HTTP 401 handshake reply; constructors are package-private,
 * and ConnectionPool tests for this type to pick its error.
 */
package eu.welvador.api.transport;

import eu.welvador.api.services.FailedConnectionException;

public class FailedAuthenticationException extends FailedConnectionException {

    FailedAuthenticationException() {
        super("Failed to authenticate");
    }

    FailedAuthenticationException(String message) {
        super(message);
    }

    FailedAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    FailedAuthenticationException(Throwable cause) {
        super(cause);
    }
}
