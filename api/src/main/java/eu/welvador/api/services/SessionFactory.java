package eu.welvador.api.services;

import eu.welvador.api.format.FormatFactory;
import eu.welvador.api.format.JsonFormatFactory;
import eu.welvador.api.transport.ConnectionFactory;
import eu.welvador.api.transport.WebSocketConnectionFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory class to create API client session.
 *
 * @see Session
 */
public class SessionFactory {

    /**
     * Creates API client session with specific configuration.
     *
     * @param config configuration of the API.
     * @return API client session.
     */
    public static Session createSession(Configuration config) throws APIException {
        // Starts empty and is handed only to the connection factory; this method keeps no
        // reference.
        Map<String, String> connectionMetadata = new HashMap<String, String>();
        ConnectionFactory connectionFactory = new WebSocketConnectionFactory(config, connectionMetadata);
        // Sessions built here always use JSON for content and the WebSocket transport.
        FormatFactory formatFactory = new JsonFormatFactory();
        return new SessionImpl(connectionFactory, formatFactory, config);
    }
}
