/*
 * Client session that sends tagged requests over a pooled connection and matches replies back to
 * callers. Each outgoing request gets a numeric tag and a timeout, and is parked in
 * pendingRequests until onReceive, the timer or a connection failure removes it and completes its
 * callback. Incoming messages of category REQUEST are treated as server events and passed to the
 * subscription registered for that request class, on the executor, with the handler's result sent
 * back under the same tag. Subscriptions are kept in a lock-guarded map and are sent again each
 * time the pool reports a new connection through onConnect.
 */
package eu.welvador.api.services;

import eu.welvador.api.format.FormatFactory;
import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.transport.Connection;
import eu.welvador.api.transport.ConnectionFactory;
import eu.welvador.api.transport.ConnectionPool;
import eu.welvador.api.transport.FailedAuthenticationException;
import eu.welvador.api.util.DefaultPromise;
import eu.welvador.api.util.DefaultPromiseCallback;
import eu.welvador.api.util.ExecutorUtil;
import eu.welvador.api.util.FutureCallback;
import eu.welvador.api.util.Promise;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the connection pool's callback, so connect, receive, close and error events of
 * every pooled connection arrive here.
 */
class SessionImpl implements Session, Connection.Callback {

    private final static Logger log = LoggerFactory.getLogger(SessionImpl.class);

    private final ConnectionPool connectionPool;
    private final FormatFactory formatFactory;
    /**
     * Source of request tags; incrementAndGet makes the first tag "1", the next "2", so tags are
     * unique within a session.
     */
    private final AtomicLong tagGenerator = new AtomicLong(0);
    private final HashedWheelTimer timer = new HashedWheelTimer();
    /**
     * Volatile so a close on one thread stops new sends on others at once.
     */
    private volatile boolean closed = false;
    private final Repository<Request> requests = new Repository<Request>();
    private final Repository<Response> responses = new Repository<Response>();
    private final Repository<Error> errors = new Repository<Error>();
    /**
     * Keyed by tag, holding each request still waiting for a reply; every path that completes a
     * request claims it with remove, so only the path that gets a non-null entry invokes its
     * callback.
     */
    private final ConcurrentMap<String, PendingRequest> pendingRequests = new ConcurrentHashMap<String, PendingRequest>(16, 0.75f, 4);
    private final int requestTimeoutMs;
    /**
     * Runs subscription handlers off the thread that delivers incoming messages.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Used where a reply needs no handling, as for the cleanup unsubscribe sent after a
     * subscription was dropped mid-flight.
     */
    private final VoidFutureCallback VOID_CALLBACK = new VoidFutureCallback();
    /**
     * Plain map guarded by synchronizing on itself; every read and write, including each
     * Subscription's state, happens inside that lock.
     */
    private final Map<Class<? extends Request>, Subscription> subscriptions = new HashMap<>();

    public SessionImpl(ConnectionFactory connectionFactory, FormatFactory formatFactory, Configuration config) {
        log.info("Example API session started");
        connectionPool = new ConnectionPool(connectionFactory, this);
        this.formatFactory = formatFactory;
        this.requestTimeoutMs = config.getRequestTimeout();
        // Names registered here are the type strings written into and read from messages for the
        // built-in subscribe and unsubscribe exchanges.
        requests.register("subscribe_request", SubscribeRequest.class);
        requests.register("unsubscribe_request", UnsubscribeRequest.class);
        responses.register("subscribe_response", SubscribeResponse.class);
        responses.register("unsubscribe_response", UnsubscribeResponse.class);
    }

    @Override
    public Repository<Request> getRequests() {
        return requests;
    }

    @Override
    public Repository<Response> getResponses() {
        return responses;
    }

    @Override
    public Repository<Error> getErrors() {
        return errors;
    }

    @Override
    public void close() {
        // Set before tearing anything down so new sends fail and onClose reports
        // ClosedConnectionException rather than a connection failure.
        closed = true;
        timer.stop();
        // Closing the pool may call onClose, which aborts any requests still pending.
        connectionPool.close();
        ExecutorUtil.shutdownGracefully(executor, 5);
        log.info("Example API session closed");
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Response send(Request request) throws APIException, InterruptedException {
        if (closed) {
            throw new ClosedConnectionException();
        }

        Future<Response> future = sendAsync(request);
        try {
            return future.get();
        } catch (ExecutionException e) {
            // this method is not intended to raise execution exception
            ExecutorUtil.rethrowExecutionException(e);
            return null; // makes compiler happy
        } catch (InterruptedException e) {
            // Cancels the future without interrupting, then passes the interrupt on to the caller.
            future.cancel(false);
            throw e;
        }
    }

    @Override
    public Future<Response> sendAsync(Request request) throws APIException {
        if (closed) {
            throw new ClosedConnectionException();
        }
        Promise<Response> promise = new DefaultPromise<>();
        FutureCallback<Response> callback = new DefaultPromiseCallback<>(promise);
        sendAsync(request, callback);
        return promise;
    }

    @Override
    public void sendAsync(Request request, FutureCallback<Response> callback) throws APIException {
        if (closed) {
            throw new ClosedConnectionException();
        }

        String tag = Long.toString(tagGenerator.incrementAndGet());
        try {
            // Serialized before anything is registered, so a request that cannot be encoded leaves
            // no timeout or pending entry behind.
            ServiceMessage msg = serializeRequest(request, tag);
            Connection connection = connectionPool.getConnection();
            if (connection.isDefunct())
                throw new FailedConnectionException("Writing to a closed connection");

            // register request
            Timeout timeout = timer.newTimeout(new TimeoutTask(tag), requestTimeoutMs, TimeUnit.MILLISECONDS);
            // Registered before writing so a reply that arrives immediately still finds its
            // pending entry.
            pendingRequests.put(tag, new PendingRequest(request, msg, callback, timeout));

            connection.send(msg.serialize());
            if (log.isDebugEnabled()) {
                log.debug("Message sent: {}", msg);
            }
        } catch (ConnectionException e) {
            // The timeout stays scheduled, but once the entry is gone its task finds nothing and
            // does nothing.
            pendingRequests.remove(tag);
            throw mapAuthError(e);
        } catch (Exception e) {
            pendingRequests.remove(tag);
            throw new APIException(e.getMessage(), e);
        }
    }

    /**
     * Turns an authentication failure into the error registered as "application_authentication";
     * any other connection error, or a failure to create that error, returns the original
     * exception.
     */
    private APIException mapAuthError(ConnectionException e) {
        if (e instanceof FailedAuthenticationException) {
            try {
                return (APIException) getErrors().create("application_authentication");
            } catch (Exception e1) {
                return e;
            }
        } else {
            return e;
        }
    }

    /**
     * Completes a subscribe request: marks the subscription connected on success, or undoes it on
     * the server if the caller unsubscribed while the request was in flight.
     */
    private class SubscriptionFutureCallback implements FutureCallback<Response> {
        private final Class<? extends Request> requestClass;
        private final SubscriptionCallback subscriptionCallback;

        private SubscriptionFutureCallback(Class<? extends Request> requestClass, SubscriptionCallback subscriptionCallback) {
            this.requestClass = requestClass;
            this.subscriptionCallback = subscriptionCallback;
        }

        @Override
        public void onSuccess(Response result) {
            Subscription s;
            synchronized (subscriptions) {
                s = subscriptions.get(requestClass);
                // No entry means unsubscribe ran before this reply arrived; unsubscribe skipped
                // the server call because the state was not yet CONNECTED, so it is sent here
                // instead.
                if (s == null) {
                    UnsubscribeRequest unrequest = new UnsubscribeRequest(subscriptionCallback.getSubscriptionId());
                    try {
                        sendAsync(unrequest, VOID_CALLBACK);
                    } catch (APIException e) {
                        log.warn("Failed to unsubscribe from '{}': {}", subscriptionCallback.getSubscriptionId(), e.toString());
                    }
                } else {
                    log.info("Subscribed to '{}'", subscriptionCallback.getSubscriptionId());
                    s.state = Subscription.State.CONNECTED;
                }
            }
        }

        @Override
        public void onFailure(Throwable cause) {
            synchronized (subscriptions) {
                Subscription s = subscriptions.get(requestClass);
                if (s != null) {
                    log.warn("Failed to subscribe to '{}': {}", subscriptionCallback.getSubscriptionId(), cause.toString());

                    // Only an error reply from the server marks the subscription FAILED; timeouts
                    // and connection failures leave its state unchanged.
                    if (cause instanceof ProtocolException) {
                        s.state = Subscription.State.FAILED;
                    }
                }
            }
        }
    }

    @Override
    public void subscribe(Class<? extends Request> requestClass, SubscriptionCallback subscriptionCallback) {

        synchronized (subscriptions) {
            Subscription s = subscriptions.get(requestClass);
            if (s != null)
                throw new IllegalStateException("Already subscribed to '" + subscriptionCallback.getSubscriptionId() + "'");
            // Stored as DISCONNECTED before the request is sent, so events arriving before the
            // server confirms are logged and dropped by handleNotification.
            subscriptions.put(requestClass, new Subscription(subscriptionCallback));
        }

        SubscribeRequest request = new SubscribeRequest(subscriptionCallback.getSubscriptionId());
        try {
            // On a send failure the entry stays in the map, which is what lets resubscribe pick it
            // up on the next connect.
            sendAsync(request, new SubscriptionFutureCallback(requestClass, subscriptionCallback));
        } catch (APIException e) {
            // send failures are ignored; the subscription is retried on reconnect
        }
    }

    @Override
    public void unsubscribe(Class<? extends Request> requestClass) {
        synchronized (subscriptions) {
            final Subscription s = subscriptions.remove(requestClass);
            if (s != null && s.state == Subscription.State.CONNECTED) {
                UnsubscribeRequest request = new UnsubscribeRequest(s.callback.getSubscriptionId());
                FutureCallback<Response> responseCallback = new FutureCallback<Response>() {
                    @Override
                    public void onSuccess(Response result) {
                        log.info("Unsubscribed from '{}'", s.callback.getSubscriptionId());
                    }

                    @Override
                    public void onFailure(Throwable cause) {
                        log.warn("Failed to unsubscribe from '{}': {}", s.callback.getSubscriptionId(), cause.toString());
                    }
                };
                try {
                    sendAsync(request, responseCallback);
                } catch (APIException e) {
                    // send failures are ignored
                }
            }
        }
    }

    /**
     * Sends a new subscribe request for every stored subscription whatever its state, each
     * completed by a SubscriptionFutureCallback.
     */
    private void resubscribe() {
        synchronized (subscriptions) {
            for (Map.Entry<Class<? extends Request>, Subscription> se : subscriptions.entrySet()) {
                try {
                    SubscribeRequest request = new SubscribeRequest(se.getValue().callback.getSubscriptionId());
                    sendAsync(request, new SubscriptionFutureCallback(se.getKey(), se.getValue().callback));
                } catch (APIException e) {
                    log.warn("Failed to restore subscription to '{}'", se.getValue().callback.getSubscriptionId());
                }
            }
        }
    }

    @Override
    public void onConnect(Connection connection) {
        resubscribe();
    }

    @Override
    public void onReceive(Connection connection, String message) {
        try {
            ServiceMessage msg = ServiceMessage.deserialize(message);
            String tag = msg.getTag();

            if (tag != null) {
                if (msg.getCategory() == ServiceMessage.Category.REQUEST) {
                    handleNotification(connection, msg, deserializeRequest(msg.getType(), msg.getContent()), tag);
                } else {
                    // Remove returns null if the request already timed out or was aborted, in
                    // which case the late reply is ignored.
                    PendingRequest pending = pendingRequests.remove(tag);
                    if (pending != null) {
                        try {
                            pending.getTimeout().cancel();
                            if (msg.getCategory() == ServiceMessage.Category.ERROR) {
                                // When debug logging is off the sent message was not logged at
                                // send time, so it is logged here to give the error reply its
                                // context.
                                if (!log.isDebugEnabled()) {
                                    log.warn("Message sent: {}", pending.getServiceMessage());
                                }
                                log.warn("Message recv: {}", msg);
                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug("Message recv: {}", msg);
                                }
                            }

                            switch (msg.getCategory()) {
                                case RESPONSE:
                                    handleResponse(pending, deserializeResponse(msg.getType(), msg.getContent()));
                                    break;
                                case ERROR:
                                    handleError(pending, deserializeError(msg.getType(), msg.getContent()));
                                    break;
                                default:
                                    throw new IOException("Unsupported message category: " + msg.getCategory());
                            }
                        } catch (Exception e) {
                            log.error("Failed to handle message: {}\n{}", e.getMessage(), message.replaceAll("\\n", " | "));
                            // Any failure while decoding or handling the reply is still delivered
                            // to the caller, so the request never stays unanswered.
                            pending.getFutureCallback().onFailure(e);
                        }
                    }
                }
            } else {
                log.warn("Message has no tag: {}", msg);
            }

        } catch (Exception e) {
            // Reached for messages that cannot be parsed at all; no callback can be completed
            // because the tag is unknown.
            log.error("Failed to handle message: {}\n{}", e.getMessage(), message.replaceAll("\\n", " | "));
        }
    }

    private void handleResponse(PendingRequest pending, Response response) {
        pending.getFutureCallback().onSuccess(response);
    }

    private void handleError(PendingRequest pending, ProtocolException error) {
        pending.getFutureCallback().onFailure(error);
    }

    /**
     * Routes an event by the class of the decoded request; only a CONNECTED subscription gets it,
     * any other state or no entry drops it with a warning.
     */
    private void handleNotification(Connection connection, ServiceMessage msg, Request request, String tag) {
        synchronized (subscriptions) {
            Subscription s = subscriptions.get(request.getClass());
            if (s != null && s.state == Subscription.State.CONNECTED) {
                executor.execute(new HandleNotificationTask(connection, msg, request, tag, s.callback));
            } else {
                log.warn("Event recv without active subscription: {}", msg);
            }
        }
    }

    /**
     * Runs a subscription handler for one event and writes its answer back on the connection the
     * event came from, reusing the event's tag so the server can match it.
     */
    private class HandleNotificationTask implements Runnable {
        private final Connection connection;
        private final ServiceMessage msgReq;
        private final Request request;
        private final String tag;
        private final SubscriptionCallback callback;

        public HandleNotificationTask(Connection connection, ServiceMessage msgReq, Request request, String tag, SubscriptionCallback callback) {
            this.connection = connection;
            this.msgReq = msgReq;
            this.request = request;
            this.tag = tag;
            this.callback = callback;
        }

        @Override
        public void run() {
            log.debug("Event req recv:  {}", msgReq);

            ServiceMessage msgResp = null;
            try {
                try {
                    Response response = callback.callback(request);
                    msgResp = serializeResponse(response, tag);
                } catch (Exception e) {
                    // the handler failed, answer with an error message
                    log.error("Failed to handle event message: {}. Event was {}", e.toString(), msgReq);
                    // A handler exception is answered with an error message; exceptions that are
                    // not ProtocolException are wrapped in UnknownProtocolException carrying their
                    // message.
                    msgResp = serializeError(e, tag);
                }

                if (msgResp != null) {
                    connection.send(msgResp.serialize());
                    if (log.isDebugEnabled()) {
                        log.debug("Event resp sent: {}", msgResp);
                    }
                }
            } catch (Exception e) {
                if (msgResp != null) {
                    log.error("Failed to send event response: {}", msgResp);
                } else {
                    log.error("Failed to send event response");
                }
            }
        }
    }

    @Override
    public void onClose(Connection connection, int code, String reason) {
        if (closed) {
            abortPendingRequests(new ClosedConnectionException());
        } else {
            abortPendingRequests(new FailedConnectionException("Connection has beed closed. Reason: " + code + ", " + reason));
        }
    }

    @Override
    public void onError(Connection connection, Throwable cause) {
        abortPendingRequests(cause);
    }

    /**
     * Iterates the concurrent map while removing from it, which ConcurrentHashMap allows; a null
     * from remove means a reply or timeout claimed that entry first.
     */
    private void abortPendingRequests(Throwable cause) {
        for (String key : pendingRequests.keySet()) {
            PendingRequest pending = pendingRequests.remove(key);
            if (pending != null) {
                // Cancelling the timer stops TimeoutTask from running later for this tag.
                pending.getTimeout().cancel();
                pending.getFutureCallback().onFailure(cause);
            }
        }
    }

    /**
     * Encodes a message body into a string through a writer from the configured format factory.
     */
    private String toServiceMessage(Serializable message) throws Exception {
        StringWriter writer = new StringWriter();
        FormatWriter formatWriter = formatFactory.createWriter(writer);
        message.serialize(formatWriter);
        return writer.toString();
    }

    /**
     * Fills an already created message object from its encoded body.
     */
    private void fromServiceMessage(Serializable message, String content) throws Exception {
        StringReader reader = new StringReader(content);
        FormatReader formatReader = formatFactory.createReader(reader);
        message.deserialize(formatReader);
    }

    /**
     * The type string selects which registered class is instantiated before its body is read.
     */
    private Request deserializeRequest(String type, String content) throws Exception {
        Request request = requests.create(type);
        fromServiceMessage(request, content);
        return request;
    }

    private Response deserializeResponse(String type, String content) throws Exception {
        Response response = responses.create(type);
        fromServiceMessage(response, content);
        return response;
    }

    /**
     * Error types not registered in the errors repository still decode, into an
     * UnknownProtocolException.
     */
    private ProtocolException deserializeError(String type, String content) throws Exception {
        ProtocolException error = errors.isRegistered(type) ?
                (ProtocolException) errors.create(type) : new UnknownProtocolException();
        fromServiceMessage(error, content);
        return error;
    }

    /**
     * The tag travels in the message metadata, which is how onReceive later pairs the reply with
     * this request.
     */
    private ServiceMessage serializeRequest(Request request, String tag) throws Exception {
        String content = toServiceMessage(request);
        Map<String, String> metadata = new HashMap<>();
        metadata.put(ServiceMessage.Header.TAG, tag);
        return ServiceMessage.createRequest(requests.identify(request.getClass()), content, metadata);
    }

    private ServiceMessage serializeResponse(Response response, String tag) throws Exception {
        String content = toServiceMessage(response);
        Map<String, String> metadata = new HashMap<>();
        metadata.put(ServiceMessage.Header.TAG, tag);
        return ServiceMessage.createResponse(responses.identify(response.getClass()), content, metadata);
    }

    /**
     * Error types without a registered name are sent under the type "unknown".
     */
    private ServiceMessage serializeError(Exception e, String tag) throws Exception {
        ProtocolException error = (e instanceof ProtocolException) ?
                (ProtocolException) e : new UnknownProtocolException(e.getMessage());
        String type = errors.identify(error.getClass(), "unknown");
        String content = toServiceMessage(error);
        Map<String, String> metadata = new HashMap<>();
        metadata.put(ServiceMessage.Header.TAG, tag);
        return ServiceMessage.createError(type, content, metadata);
    }

    /**
     * Bookkeeping for one request in flight; the sent message is kept so it can be logged next to
     * an error reply.
     */
    private class PendingRequest {
        private final Request request;
        private final ServiceMessage serviceMessage;
        private final FutureCallback<Response> futureCallback;
        private final Timeout timeout;

        private PendingRequest(Request request, ServiceMessage serviceMessage, FutureCallback<Response> futureCallback, Timeout timeout) {
            this.request = request;
            this.serviceMessage = serviceMessage;
            this.futureCallback = futureCallback;
            this.timeout = timeout;
        }

        @SuppressWarnings("unused")
        private Request getRequest() {
            return request;
        }

        private ServiceMessage getServiceMessage() {
            return serviceMessage;
        }

        private FutureCallback<Response> getFutureCallback() {
            return futureCallback;
        }

        private Timeout getTimeout() {
            return timeout;
        }
    }

    /**
     * Per-class subscription record; state starts DISCONNECTED, becomes CONNECTED on a successful
     * subscribe reply and FAILED on an error reply.
     */
    private static class Subscription {
        public enum State {CONNECTED, DISCONNECTED, FAILED}
        public State state = State.DISCONNECTED;
        public final SubscriptionCallback callback;

        private Subscription(SubscriptionCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Callback that discards both outcomes.
     */
    public static class VoidFutureCallback implements FutureCallback<Response> {
        @Override
        public void onSuccess(Response result) {
        }

        @Override
        public void onFailure(Throwable cause) {
        }
    }

    /**
     * Fires requestTimeoutMs after a send and fails the request with TimeoutException, but only if
     * no reply or abort removed it first.
     */
    class TimeoutTask implements TimerTask {
        private final String tag;

        TimeoutTask(String tag) {
            this.tag = tag;
        }

        @Override
        public void run(Timeout timeout) throws Exception {
            PendingRequest pending = pendingRequests.remove(tag);
            if (pending != null) {
                pending.getFutureCallback().onFailure(new TimeoutException("Request timed out (tag:" + tag + ")"));
            }
        }
    }
}
