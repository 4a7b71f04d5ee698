/*
 * Checks Session behaviour against GameServiceStub servers: raw sends with types registered by
 * hand, a wrong client password, long client credentials, a server that drops every connection,
 * TLS with and without a certificate check, and reconnection after the server restarts.
 * openSession from StandInCase takes a scheme, host, port, client password and flag, where 1 skips
 * the certificate check and 0 keeps it. Each session opened in these tests is closed in a finally
 * block.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import eu.welvador.api.services.account.AccountService;
import eu.welvador.api.services.account.RetrieveAccountInfoRequest;
import eu.welvador.api.services.account.RetrieveAccountInfoResponse;
import eu.welvador.api.services.delivery.DeliverOrderResponse;
import eu.welvador.stubs.GameServiceStub;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class SessionTest extends StandInCase {

    @Test
    public void sendBlockingAndAsyncAndUnregisteredError() throws Exception {
        Session plain = openSession("ws", "localhost", stub.getPort(), PASSWORD, 0);
        try {
            // No service is built on this session, so the request and response ids are registered
            // here by hand before send can use them.
            plain.getRequests().register("retrieve_account_info_request", RetrieveAccountInfoRequest.class);
            plain.getResponses().register("retrieve_account_info_response", RetrieveAccountInfoResponse.class);
            RetrieveAccountInfoRequest request = new RetrieveAccountInfoRequest();
            request.setAccountId("1001");
            // send blocks until the reply arrives and returns it as an instance of the registered
            // response class.
            RetrieveAccountInfoResponse response = (RetrieveAccountInfoResponse) plain.send(request);
            assertEquals(7, response.getAccountInfo().getLevel());

            request.setAccountId("9999");
            try {
                // The future from sendAsync reports the failure through get as an
                // ExecutionException.
                plain.sendAsync(request).get();
                throw new AssertionError("ExecutionException expected");
            } catch (ExecutionException e) {
                // no service registered the error types on this session
                assertEquals(UnknownProtocolException.class, e.getCause().getClass());
                // Even without the error class registered, the message keeps the account id that
                // failed, here 9999.
                assertTrue(e.getCause().getMessage().contains("9999"));
            }
        } finally {
            plain.close();
        }
        // close leaves the session reporting itself closed.
        assertTrue(plain.isClosed());
    }

    @Test
    public void wrongClientPasswordFailsFirstCall() throws Exception {
        // openSession is outside the try, so opening with a password the server does not know must
        // succeed; the refusal comes with the first request.
        Session wrong = openSession("ws", "localhost", stub.getPort(), "wrong", 0);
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
    public void longClientCredentialsAreAccepted() throws Exception {
        String longPassword = "a-client-password-long-enough-to-pass-57-bytes-with-the-login";
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        // A copy of the data file with PASSWORD replaced lets the new server and the session agree
        // on the long password.
        Files.write(data.toPath(), new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8)
                .replace(PASSWORD, longPassword).getBytes(StandardCharsets.UTF_8));
        // Port 0 is passed and the actual port is read back through getPort; false starts the
        // server without TLS, as the ws scheme shows.
        GameServiceStub longStub = new GameServiceStub(0, data, false);
        Session longSession = openSession("ws", "localhost", longStub.getPort(), longPassword, 0);
        try {
            assertEquals(7, new AccountService(longSession).retrieveAccountInfo("1001").getLevel());
        } finally {
            longSession.close();
            // The extra server is stopped after its session has been closed.
            longStub.stop();
        }
    }

    /**
     * The 30-second limit makes the test fail instead of hanging if the request never ends.
     */
    @Test(timeout = 30000)
    public void serverDroppingTheHandshakeFailsTheConnection() throws Exception {
        // Port 0 lets the system choose a free port; the socket has a backlog of 50 and is bound
        // to localhost only.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        new Thread(() -> {
            try {
                while (true) {
                    // Each incoming connection is accepted and closed at once, so no WebSocket
                    // handshake can complete.
                    server.accept().close();
                }
            } catch (IOException e) {
                // the server socket was closed
            }
        }).start();
        Session dropped = openSession("ws", "localhost", server.getLocalPort(), PASSWORD, 0);
        try {
            new AccountService(dropped).retrieveAccountInfo("1001");
            throw new AssertionError("FailedConnectionException expected");
        } catch (FailedConnectionException e) {
            assertEquals("No available connections", e.getMessage());
        } finally {
            dropped.close();
            server.close();
        }
    }

    @Test
    public void wssWithAndWithoutCertificateCheck() throws Exception {
        // true starts the server with TLS, which the wss sessions below need.
        GameServiceStub tls = new GameServiceStub(0, DATA, true);
        // With flag 1 the session is expected to accept the server's certificate, while the
        // session with flag 0 refuses it until the certificate is trusted.
        Session unchecked = openSession("wss", "localhost", tls.getPort(), PASSWORD, 1);
        Session checked = openSession("wss", "localhost", tls.getPort(), PASSWORD, 0);
        Session named = null;
        Session otherHost = null;
        try {
            assertEquals(7, new AccountService(unchecked).retrieveAccountInfo("1001").getLevel());
            try {
                new AccountService(checked).retrieveAccountInfo("1001");
                throw new AssertionError("FailedConnectionException expected");
            } catch (FailedConnectionException e) {
                assertEquals("Invalid SSL certificate", e.getMessage());
            }

            // once its certificate, issued to localhost, is trusted, it is accepted for localhost alone
            trustCertificateOf(tls.getPort());
            named = openSession("wss", "localhost", tls.getPort(), PASSWORD, 0);
            assertEquals(7, new AccountService(named).retrieveAccountInfo("1001").getLevel());
            // The same server reached by its IP address text must fail the host-name check,
            // because the trusted certificate was issued to localhost.
            otherHost = openSession("wss", InetAddress.getByName("localhost").getHostAddress(), tls.getPort(), PASSWORD, 0);
            try {
                new AccountService(otherHost).retrieveAccountInfo("1001");
                throw new AssertionError("FailedConnectionException expected");
            } catch (FailedConnectionException e) {
                assertEquals("Invalid SSL certificate", e.getMessage());
            }
        } finally {
            // Clearing the trust store properties keeps them from affecting later tests in the
            // same JVM.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            for (Session opened : new Session[] {unchecked, checked, named, otherHost}) {
                if (opened != null) {
                    opened.close();
                }
            }
            tls.stop();
        }
    }

    /** Makes the certificate that a server on localhost shows the default trust store's only entry. */
    private static void trustCertificateOf(int port) throws Exception {
        // InsecureTrustManagerFactory accepts any certificate, so the handshake completes and the
        // server's certificate can be read.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load with null stream and password creates an empty key store.
        trusted.load(null, null);
        try (SSLSocket socket = (SSLSocket) trustAll.getSocketFactory().createSocket("localhost", port)) {
            // Index 0 of the peer chain is the server's own certificate, and it becomes the
            // store's one entry.
            trusted.setCertificateEntry("stand-in", socket.getSession().getPeerCertificates()[0]);
        }
        File store = File.createTempFile("trusted", ".p12");
        store.deleteOnExit();
        try (OutputStream out = new FileOutputStream(store)) {
            // The store is saved under PASSWORD, which must match the trustStorePassword property
            // set below.
            trusted.store(out, PASSWORD.toCharArray());
        }
        // Sessions opened after this point, named and otherHost, are expected to verify against
        // this store.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    @Test
    public void reconnectsAndRestoresSubscription() throws Exception {
        final CountDownLatch delivered = new CountDownLatch(1);
        // The subscription is made while the first server is running, and the test expects it to
        // be restored on the new connection.
        delivery.subscribeToDeliverOrder(request -> {
            delivered.countDown();
            return new DeliverOrderResponse();
        });
        int port = stub.getPort();
        // Stopping the server drops the session's connection, and a new server with the same data
        // takes its place on the same port.
        stub.stop();
        stub = new GameServiceStub(port, DATA, false);

        String token = null;
        // Sign-in is retried every 200 ms while it throws FailedConnectionException. After 101
        // tries, about 20 seconds, the last exception is rethrown.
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
        // The deliver-order request from this purchase reaching the callback shows that the
        // subscription came back with the connection.
        buy("1001", token, "gold_pack", 9.99);
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
    }
}
