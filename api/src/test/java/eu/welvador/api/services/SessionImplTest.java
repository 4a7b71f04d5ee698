/*
 * Checks that SessionImpl gives up on a request that never gets a reply. The factory's connection
 * records each sent message and never delivers anything back, so send must end in TimeoutException
 * once the configured request timeout has passed. The assertions also pin the text of the one
 * message that was sent.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.welvador.api.format.JsonFormatFactory;
import eu.welvador.api.transport.Connection;
import eu.welvador.api.transport.ConnectionFactory;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class SessionImplTest {

    @Test
    public void requestWithoutReplyTimesOut() throws Exception {
        final List<String> sent = new CopyOnWriteArrayList<String>();
        // a connection whose peer never answers
        ConnectionFactory factory = new ConnectionFactory() {
            public Connection createConnection(Connection.Callback callback) {
                Connection connection = new Connection() {
                    public void close() {
                    }

                    public boolean isClosed() {
                        return false;
                    }

                    public boolean isDefunct() {
                        return false;
                    }

                    public void send(String message) {
                        sent.add(message);
                    }
                };
                callback.onConnect(connection);
                return connection;
            }

            public void shutdown() {
            }
        };
        // A request_timeout of 200 ms keeps the test short, and the auth section is present
        // because JsonConfiguration requires it.
        Configuration config = new JsonConfiguration(new StringReader(
                "{\"connection\": {\"request_timeout\": 200}, \"auth\": {\"login\": \"a\", \"password\": \"b\"}}"));
        SessionImpl session = new SessionImpl(factory, new JsonFormatFactory(), config);
        try {
            session.send(new SubscribeRequest("deliver_order"));
            fail("TimeoutException expected");
        } catch (TimeoutException e) {
            // The first request on a new session is expected to carry tag 1, and the timeout
            // message must name that tag.
            assertTrue(e.getMessage(), e.getMessage().contains("tag:1"));
        } finally {
            session.close();
        }
        // Exactly one message went out, so the session did not resend after the timeout; that
        // message starts with the request line and the tag header, followed by the blank line.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("REQUEST subscribe_request\ntag:1\n\n"));
    }
}
