package eu.welvador.api.services;

import eu.welvador.api.util.FutureCallback;

import java.util.concurrent.Future;

/**
 * Represents session of the API.
 *
 * @see Configuration
 */
public interface Session {
    /**
     * Gets registry of request classes that can be
     * serialized and deserialized in this session context.
     *
     * @return registry of request classes.
     */
    Repository<Request> getRequests();

    /**
     * Gets registry of response classes that can be
     * serialized and deserialized in this session context.
     *
     * @return registry of response classes.
     */
    Repository<Response> getResponses();

    /**
     * Gets registry of error classes that can be
     * deserialized in this session context.
     *
     * @return registry of error classes.
     */
    Repository<Error> getErrors();

    /**
     * Closes current session and disposes stateful
     * resources.
     */
    void close();

    /**
     * Returns {@code true} if current session is closed.
     *
     * @return {@code true} if current session is closed.
     */
    boolean isClosed();

    /**
     * Sends specific request to the gateway and returns response.
     * Implements synchronous processing: waits for the response.
     *
     * @param request a request that should be sent to the gateway.
     * @return response that returned from the gateway.
     */
    Response send(Request request) throws APIException, InterruptedException;

    /**
     * Sends specific request to the gateway and returns
     * future of response.
     *
     * @param request a request that should be sent to the gateway.
     * @return future of response.
     */
    Future<? extends Response> sendAsync(Request request) throws APIException;

    /**
     * Sends specific request to the gateway and calls out to callback handler.
     * Implements asynchronous processing: calls response handler callback on response
     * reception or error handler callback if response reception failed.
     *
     * @param request a request that should be sent to the gateway.
     * @param callback a response and error handler callback.
     */
    void sendAsync(Request request, FutureCallback<Response> callback) throws APIException;

    /**
     * Subscribes specified subscription callback for receiving
     * event requests on this API client session.
     * If callback for this request class exists it will be replaced.
     *
     * @param requestType a request class to subscribe on receiving.
     * @param callback a subscription callback.
     */
    void subscribe(Class<? extends Request> requestType, SubscriptionCallback callback);

    /**
     * Unsubscribes specific subscription callback from receiving
     * event requests on this API client session.
     *
     * @param requestType a request class to unsubscribe from receiving.
     */
    void unsubscribe(Class<? extends Request> requestType);

    /**
     * Representation of subscription callback for receiving
     * event requests on API client session.
     *
     */
    public interface SubscriptionCallback {

        /**
         * Subscription callback method that receive request and returns
         * response immediately.
         *
         * @param request request to callback for receiving.
         * @return response of processed request.
         */
        Response callback(Request request) throws Exception;

        /**
         * Gets subscription identifier.
         *
         * @return subscription identifier.
         */
        String getSubscriptionId();
    }

    /**
     * Abstract implementation of {@link SubscriptionCallback}
     * interface that gives to subclasses subscription identifier.
     *
     * @see SubscriptionCallback
     */
    abstract class AbstractSubscriptionCallback implements SubscriptionCallback {
        /**
         * Stored as given, with no check for null or empty. Final, so the identifier never changes
         * for an instance unless a subclass overrides getSubscriptionId.
         */
        private final String subscriptionId;

        /**
         * Subclasses pass the identifier once and implement only callback.
         */
        protected AbstractSubscriptionCallback(String subscriptionId) {
            this.subscriptionId = subscriptionId;
        }

        @Override
        public String getSubscriptionId() {
            return subscriptionId;
        }
    }
}
