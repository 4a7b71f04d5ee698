/*
 * Checks the deliver-order subscription. A purchase made while subscribed reaches the callback
 * with the order's fields, and once the callback's response has gone back, the purchase can't be
 * cancelled. After unsubscribing, no order arrives and the purchase can still be cancelled.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.welvador.api.services.delivery.DeliverOrderRequest;
import eu.welvador.api.services.delivery.DeliverOrderResponse;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DeliveryServiceTest extends StandInCase {

    /**
     * Orders are handed from the callback to the test method through a blocking queue, which the
     * test polls with a timeout.
     */
    private final BlockingQueue<DeliverOrderRequest> orders = new LinkedBlockingQueue<DeliverOrderRequest>();

    private void subscribe() throws Exception {
        delivery.subscribeToDeliverOrder(request -> {
            orders.add(request);
            DeliverOrderResponse response = new DeliverOrderResponse();
            response.setApplicationOrderId("app-" + request.getOrderId());
            response.setDeliveryDate(new Date());
            return response;
        });
    }

    @Test
    public void deliveredOrderReachesCallbackAndIsNoLongerCancellable() throws Exception {
        subscribe();
        String token = signIn("1001", "4321").getAccessToken();
        String purchaseId = buy("1001", token, "gold_pack", 9.99);

        // poll waits up to 5 seconds and gives null if no order came, which then fails
        // assertNotNull.
        DeliverOrderRequest order = orders.poll(5, TimeUnit.SECONDS);
        assertNotNull(order);
        // The order id equals the purchase id that buy returned, which links the delivery to this
        // purchase.
        assertEquals(purchaseId, order.getOrderId());
        assertEquals("1001", order.getAccountId());
        assertEquals("gold_pack", order.getProductId());
        assertEquals(1, order.getQuantity());
        assertEquals(9.99, order.getTotalPrice(), 1e-9);
        assertEquals("Receiver", order.getReceiverName());
        assertTrue(order.getOrderDate().getTime() > 0);

        // the callback's response goes out after it returns
        Thread.sleep(500);
        try {
            cancel("1001", token, purchaseId);
            throw new AssertionError("NonCancellablePurchaseException expected");
        } catch (NonCancellablePurchaseException e) {
            // expected
        }
    }

    @Test
    public void afterUnsubscribeNoOrderArrives() throws Exception {
        subscribe();
        String token = signIn("1001", "4321").getAccessToken();
        delivery.unsubscribeFromDeliverOrder();
        String purchaseId = buy("1001", token, "gold_pack", 9.99);

        // The cancel succeeds because the purchase was not delivered, and the 500 ms poll confirms
        // that no order reached the callback.
        cancel("1001", token, purchaseId);
        assertNull(orders.poll(500, TimeUnit.MILLISECONDS));
    }
}
