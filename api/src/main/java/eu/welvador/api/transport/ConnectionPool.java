/*
 * Holds one current connection and replaces it whenever it closes or fails to open, forwarding
 * every connection event to the user's callback. The constructor makes the first attempt on the
 * calling thread, and each later attempt runs on a single-thread scheduled executor. A failed
 * attempt schedules another with a growing delay. The connection is recorded through onConnect,
 * not from createConnection's return value, and onClose clears it and schedules an immediate
 * reconnect. getConnection reads it under a lock and, when none is held, throws an exception
 * chosen from flags set by the last failed attempt.
 */
package eu.welvador.api.transport;

import eu.welvador.api.services.ClosedConnectionException;
import eu.welvador.api.services.ConnectionException;
import eu.welvador.api.services.FailedConnectionException;
import eu.welvador.api.util.ExecutorUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPool implements Connection.Callback{

    private static final Logger log = LoggerFactory.getLogger(ConnectionPool.class);

    private final ConnectionFactory connectionFactory;
    private final Connection.Callback callback;
    /**
     * Runs every reconnect attempt after the constructor's first one, one task at a time.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private Connection connection = null;
    /**
     * Fair lock guarding the connection field, so waiting threads acquire it in arrival order.
     */
    private final Lock lock = new ReentrantLock(true);
    private volatile boolean poolClosed = false;

    /**
     * Set by each failed attempt from the exception type, and read only when no connection is
     * held.
     */
    private volatile boolean notAuthenticated = false;

    private volatile boolean invalidSSLCert = false;

    /**
     * If the first attempt fails, the constructor still returns, and the retry starts on the
     * executor after 500 ms.
     */
    public ConnectionPool(ConnectionFactory connectionFactory, Connection.Callback callback) {
        this.connectionFactory = connectionFactory;
        this.callback = callback;
        new NewConnectionTask(0).run();          // first connection attempt runs on the calling thread
    }

    @Override
    public void onConnect(Connection connection) {
        lock.lock();
        try {
            this.connection = connection;
        } finally {
            lock.unlock();
        }
        // Forwarded after unlocking, so the user's handler never runs while holding the pool lock.
        callback.onConnect(connection);
    }

    @Override
    public void onReceive(Connection connection, String message) {
        callback.onReceive(connection, message);
    }

    @Override
    public void onClose(Connection connection, int statusCode, String reason) {
        lock.lock();
        try {
            // Cleared before reconnecting, so getConnection throws until the new connection
            // reports onConnect.
            this.connection = null;
            // if pool still open then start a new connection immediately
            if (!poolClosed) {
                log.info("Scheduling new connection immediately");
                // Delay 0 means an immediate attempt; if it fails, the next delay is 500 ms.
                executor.execute(new NewConnectionTask(0));
            }
        } finally {
            lock.unlock();
        }
        callback.onClose(connection, statusCode, reason);
    }

    @Override
    public void onError(Connection connection, Throwable cause) {
        callback.onError(connection, cause);
    }

    /**
     * poolClosed is set first so the onClose raised by closing the connection below schedules no
     * reconnect, and the factory is shut down last, after the connection it built.
     */
    public void close() {
        poolClosed = true;
        ExecutorUtil.shutdownGracefully(executor, 5);
        lock.lock();
        try {
            if (connection != null) {
                connection.close();
            }
        } finally {
            lock.unlock();
        }
        connectionFactory.shutdown();
    }

    public Connection getConnection() throws ConnectionException {
        lock.lock();
        try {
            if (poolClosed) {
                throw new ClosedConnectionException("Writing to a closed session");
            }
            if (connection == null) {
                // An authentication failure takes precedence over a certificate failure; anything
                // else is reported as no available connections.
                throw notAuthenticated ? new FailedAuthenticationException("Failed to authenticate") :
                        invalidSSLCert ? new FailedConnectionException("Invalid SSL certificate") :
                        new FailedConnectionException("No available connections");
            }
            return connection;
        } finally {
            lock.unlock();
        }
    }

    /**
     * One connection attempt that carries the delay it was scheduled with, so that on failure the
     * next delay can be derived from it.
     */
    private class NewConnectionTask implements Runnable {

        private static final int MIN_BACKOFF_DELAY_MSEC = 500;
        private static final int MAX_BACKOFF_DELAY_MSEC = 16000;

        private final int backoffDelay;

        private NewConnectionTask(int backoffDelay) {
            this.backoffDelay = backoffDelay;
        }

        @Override
        public void run() {
            try {
                connectionFactory.createConnection(ConnectionPool.this);
            } catch (InterruptedException ie) {
                log.warn("Connection interrupted");
                Thread.currentThread().interrupt();

            } catch (Exception e) {
                notAuthenticated = e instanceof FailedAuthenticationException;
                // A handshake failure counts when it is the exception itself or its direct cause,
                // one level deep only.
                invalidSSLCert = e instanceof SSLHandshakeException ||
                        e.getCause() != null && e.getCause() instanceof SSLHandshakeException;
                // schedule a new attempt with exponential backoff
                int newBackoffDelay = exponentialBackoff(backoffDelay);
                log.info("Scheduling new connection in {} ms", newBackoffDelay);
                executor.schedule(new NewConnectionTask(newBackoffDelay), newBackoffDelay, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Doubles the delay, clamped to 500..16000 ms: 0 gives 500, then 1000, 2000, 4000, 8000,
         * 16000, and it stays at 16000.
         */
        private int exponentialBackoff(int n) {
            return Math.min(MAX_BACKOFF_DELAY_MSEC, Math.max(MIN_BACKOFF_DELAY_MSEC, n * 2));
        }
    }
}
