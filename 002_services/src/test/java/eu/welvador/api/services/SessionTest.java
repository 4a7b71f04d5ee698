package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import eu.welvador.api.services.account.AccountService;
import eu.welvador.api.services.account.RetrieveAccountInfoRequest;
import eu.welvador.api.services.account.RetrieveAccountInfoResponse;
import eu.welvador.api.services.delivery.DeliverOrderResponse;
import eu.welvador.stubs.GameServiceStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SessionTest extends StandInCase {

    @Test
    public void sendBlockingAndAsyncAndUnregisteredError() throws Exception {
        Session plain = openSession("ws", stub.getPort(), PASSWORD, 0);
        try {
            plain.getRequests().register("retrieve_account_info_request", RetrieveAccountInfoRequest.class);
            plain.getResponses().register("retrieve_account_info_response", RetrieveAccountInfoResponse.class);
            RetrieveAccountInfoRequest request = new RetrieveAccountInfoRequest();
            request.setAccountId("1001");
            RetrieveAccountInfoResponse response = (RetrieveAccountInfoResponse) plain.send(request);
            assertEquals(7, response.getAccountInfo().getLevel());

            request.setAccountId("9999");
            try {
                plain.sendAsync(request).get();
                throw new AssertionError("ExecutionException expected");
            } catch (ExecutionException e) {
                // no service registered the error types on this session
                assertEquals(UnknownProtocolException.class, e.getCause().getClass());
                assertTrue(e.getCause().getMessage().contains("9999"));
            }
        } finally {
            plain.close();
        }
        assertTrue(plain.isClosed());
    }

    @Test
    public void wrongClientPasswordFailsFirstCall() throws Exception {
        Session wrong = openSession("ws", stub.getPort(), "wrong", 0);
        try {
            new AccountService(wrong).retrieveAccountInfo("1001");
            throw new AssertionError("ApplicationAuthenticationException expected");
        } catch (ApplicationAuthenticationException e) {
            // expected
        } finally {
            wrong.close();
        }
    }

    @Test
    public void wssWithAndWithoutCertificateCheck() throws Exception {
        GameServiceStub tls = new GameServiceStub(0, DATA, true);
        Session unchecked = openSession("wss", tls.getPort(), PASSWORD, 1);
        Session checked = openSession("wss", tls.getPort(), PASSWORD, 0);
        try {
            assertEquals(7, new AccountService(unchecked).retrieveAccountInfo("1001").getLevel());
            try {
                new AccountService(checked).retrieveAccountInfo("1001");
                throw new AssertionError("FailedConnectionException expected");
            } catch (FailedConnectionException e) {
                assertEquals("Invalid SSL certificate", e.getMessage());
            }
        } finally {
            unchecked.close();
            checked.close();
            tls.stop();
        }
    }

    @Test
    public void reconnectsAndRestoresSubscription() throws Exception {
        final CountDownLatch delivered = new CountDownLatch(1);
        delivery.subscribeToDeliverOrder(request -> {
            delivered.countDown();
            return new DeliverOrderResponse();
        });
        int port = stub.getPort();
        stub.stop();
        stub = new GameServiceStub(port, DATA, false);

        String token = null;
        for (int i = 0; token == null; i++) {
            try {
                token = signIn("1001", "4321").getAccessToken();
            } catch (FailedConnectionException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        assertNotNull(token);
        buy("1001", token, "gold_pack", 9.99);
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
    }
}
