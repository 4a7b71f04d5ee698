/*
 * Builds connections that report to a given callback, and shuts down when no more are needed.
 */
package eu.welvador.api.transport;

public interface ConnectionFactory {
    public Connection createConnection(Connection.Callback callback) throws Exception;

    public void shutdown();
}
