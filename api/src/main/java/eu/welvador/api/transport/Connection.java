/*
 * Defines a text connection that sends messages and reports its connect, receive, close and error
 * events to a Callback.
 */
package eu.welvador.api.transport;

import eu.welvador.api.services.ConnectionException;

public interface Connection {

    public interface Callback {

        void onConnect(Connection connection);

        void onReceive(Connection connection, String message);

        void onClose(Connection connection, int statusCode, String reason);

        void onError(Connection connection, Throwable cause);
    }

    public void close();

    public boolean isClosed();

    public boolean isDefunct();

    public void send(String message) throws ConnectionException ;
}
