/*
 * Exposes the deliver order exchange on a Session: the constructor registers the request and
 * response classes under their wire names, and subscribing routes each incoming
 * DeliverOrderRequest to a caller-supplied handler whose DeliverOrderResponse becomes the
 * subscription's result.
 */
package eu.welvador.api.services.delivery;

import eu.welvador.api.services.APIException;
import eu.welvador.api.services.AbstractService;
import eu.welvador.api.services.Request;
import eu.welvador.api.services.Response;
import eu.welvador.api.services.Session;

public class DeliveryService extends AbstractService {
    public DeliveryService(Session session) {
        super(session);

        // Both registrations run while holding the session's monitor, so other code synchronizing
        // on the same session sees them together.
        synchronized (session) {
            session.getRequests().register("deliver_order_request", DeliverOrderRequest.class);
            session.getResponses().register("deliver_order_response", DeliverOrderResponse.class);
        }
    }

    public interface DeliverOrderCallback {
        DeliverOrderResponse onDeliverOrder(DeliverOrderRequest request)
                throws Exception;
    }

    public void subscribeToDeliverOrder(final DeliverOrderCallback callback) throws APIException
    {
        // Wraps the typed callback in a session callback labelled deliver_order; the cast throws
        // ClassCastException if the request is not a DeliverOrderRequest.
        Session.SubscriptionCallback subscriptionCallback = new Session.AbstractSubscriptionCallback("deliver_order") {
            public Response callback(Request request)
                throws Exception {
                return callback.onDeliverOrder((DeliverOrderRequest) request);
            }
        };

        session.subscribe(DeliverOrderRequest.class, subscriptionCallback);
    }

    public void unsubscribeFromDeliverOrder() throws APIException
    {
        // Unsubscribes by the same request class used as the key in subscribeToDeliverOrder.
        session.unsubscribe(DeliverOrderRequest.class);
    }
}
