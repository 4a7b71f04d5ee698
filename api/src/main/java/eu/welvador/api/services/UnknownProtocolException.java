/*
 * Protocol error used when an error type has no registered class or a handler throws a
 * non-protocol exception.
 */
package eu.welvador.api.services;

public class UnknownProtocolException extends ProtocolException {
    public UnknownProtocolException() {
        this("Unknown protocol error.");
    }

    public UnknownProtocolException(String message) {
        super(message);
    }
}
