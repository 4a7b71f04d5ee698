/*
 * Before each test, sets up a local game-service stub and a client session to it, and builds the
 * four client services on that one session. The stub listens on a free port and loads its accounts
 * and products from the shared data file. Teardown closes the session before stopping the stub.
 * The helpers turn sign-in, purchase and cancel into one call for subclasses, so each test can
 * drive a full flow.
 */
package eu.welvador.api.services;

import eu.welvador.api.services.account.AccountService;
import eu.welvador.api.services.authentication.AccessTokenInfo;
import eu.welvador.api.services.authentication.AuthenticationService;
import eu.welvador.api.services.authentication.SignInRequest;
import eu.welvador.api.services.billing.BillingService;
import eu.welvador.api.services.billing.CancelPurchaseRequest;
import eu.welvador.api.services.billing.MakePurchaseRequest;
import eu.welvador.api.services.delivery.DeliveryService;
import eu.welvador.stubs.GameServiceStub;

import java.io.File;
import java.io.StringReader;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the stand-in game service on a free port with stubs/data.json and opens a session to it
 * as a caller does, with the four services on it.
 */
public abstract class StandInCase {
    /**
     * Relative paths resolve against the working directory, so tests must run from a folder that
     * sits next to stubs.
     */
    protected static final File DATA = new File("../stubs/data.json");
    protected static final String PASSWORD = "backend-secret";

    protected GameServiceStub stub;
    protected Session session;
    protected AuthenticationService authentication;
    protected AccountService accounts;
    protected BillingService billing;
    protected DeliveryService delivery;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 makes the stub bind a free port, read back through getPort; false serves plain ws
        // without TLS.
        stub = new GameServiceStub(0, DATA, false);
        // Certificate checking is left on (0) because plain ws uses no certificate.
        session = openSession("ws", "localhost", stub.getPort(), PASSWORD, 0);
        authentication = new AuthenticationService(session);
        accounts = new AccountService(session);
        billing = new BillingService(session);
        delivery = new DeliveryService(session);
    }

    @After
    public void stopStandIn() {
        // Closes the client side first, then the stub, whose stop also shuts down its event loop.
        session.close();
        stub.stop();
    }

    protected static Session openSession(String scheme, String host, int port, String password, int noCheckCertificate) throws APIException {
        return SessionFactory.createSession(new JsonConfiguration(new StringReader(String.format(
                "{\"connection\": {\"server_url\": \"%s://%s:%d/game\", \"request_timeout\": 5000,"
                + " \"no_check_certificate\": %d}, \"auth\": {\"login\": \"game-backend\", \"password\": \"%s\"}}",
                scheme, host, port, noCheckCertificate, password))));
    }

    protected AccessTokenInfo signIn(String accountId, String signInCode) throws Exception {
        SignInRequest request = new SignInRequest();
        request.setAccountId(accountId);
        request.setSignInCode(signInCode);
        return authentication.signIn(request);
    }

    /** Buys one of a product at the given price and returns the purchase id. */
    protected String buy(String accountId, String accessToken, String productId, double price) throws Exception {
        // With quantity 1 and price validation on, the stub requires price to match the product's
        // listed price within 1e-9, and otherwise answers invalid_product_price.
        MakePurchaseRequest request = new MakePurchaseRequest();
        request.setAccountId(accountId);
        request.setAccessToken(accessToken);
        request.setProductId(productId);
        request.setQuantity(1);
        request.setTotalPrice(price);
        request.setCurrency("EUR");
        request.setValidatePrice(true);
        request.setReceiverName("Receiver");
        // The id must come from the billing service first: the stub rejects any purchase id it did
        // not issue or has already used.
        request.setPurchaseId(billing.obtainNewPurchaseId());
        billing.makePurchase(request);
        return request.getPurchaseId();
    }

    protected void cancel(String accountId, String accessToken, String purchaseId) throws Exception {
        // The stub cancels only a purchase of this account that is still made, and refunds its
        // total price to the balance.
        CancelPurchaseRequest request = new CancelPurchaseRequest();
        request.setAccountId(accountId);
        request.setAccessToken(accessToken);
        request.setPurchaseId(purchaseId);
        billing.cancelPurchase(request);
    }
}
