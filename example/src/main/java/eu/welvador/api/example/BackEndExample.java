/*
 * Runs one back-end round trip from the command line. It signs in an account, reads its info,
 * subscribes to deliver-order requests, makes one purchase, waits up to ten seconds for a delivery
 * and then unsubscribes and signs out. Every service wraps the one Session built from the
 * configuration file, and main closes that session however run ends.
 */
package eu.welvador.api.example;

import eu.welvador.api.services.APIException;
import eu.welvador.api.services.JsonConfiguration;
import eu.welvador.api.services.Session;
import eu.welvador.api.services.SessionFactory;
import eu.welvador.api.services.account.AccountInfo;
import eu.welvador.api.services.account.AccountService;
import eu.welvador.api.services.authentication.AccessTokenInfo;
import eu.welvador.api.services.authentication.AuthenticationService;
import eu.welvador.api.services.authentication.SignInRequest;
import eu.welvador.api.services.authentication.SignOutRequest;
import eu.welvador.api.services.billing.BillingService;
import eu.welvador.api.services.billing.MakePurchaseRequest;
import eu.welvador.api.services.delivery.DeliverOrderResponse;
import eu.welvador.api.services.delivery.DeliveryService;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shows how the library's parts join: a configuration, a session, the services on it, and an
 * answer to the service's deliver-order requests.
 */
public class BackEndExample {

    public static void main(String[] args) throws Exception {
        // Five arguments are needed, in order: the config file path, the account id, the sign-in
        // code, the product id and the price; otherwise the program exits with code 2.
        if (args.length != 5) {
            System.err.println("Usage: java -jar example/target/example.jar <config file> <account id> <sign-in code> <product id> <price>");
            System.exit(2);
        }
        Session session = SessionFactory.createSession(new JsonConfiguration(args[0]));
        try {
            // The price is parsed before run is called. A non-numeric price throws
            // NumberFormatException, which is not an APIException, so it leaves main after the
            // session has been closed.
            run(session, args[1], args[2], args[3], Double.parseDouble(args[4]));
        } catch (APIException e) {
            // API failures are reported as one line with the class name and message, not as a
            // stack trace.
            System.out.println(e.getClass().getName() + ": " + e.getMessage());
        } finally {
            session.close();
        }
    }

    private static void run(Session session, String accountId, String signInCode, String productId, double price) throws Exception {
        // All four services wrap the same session object.
        AuthenticationService authentication = new AuthenticationService(session);
        AccountService accounts = new AccountService(session);
        BillingService billing = new BillingService(session);
        DeliveryService delivery = new DeliveryService(session);

        SignInRequest signIn = new SignInRequest();
        signIn.setAccountId(accountId);
        signIn.setSignInCode(signInCode);
        AccessTokenInfo token = authentication.signIn(signIn);
        System.out.println("Signed in " + accountId + "; the access token expires " + token.getExpirationDate());

        AccountInfo info = accounts.retrieveAccountInfo(accountId);
        System.out.println("Balance " + info.getBalance() + ", level " + info.getLevel() + ", state " + info.getState());

        final CountDownLatch delivered = new CountDownLatch(1);
        // The subscription is made before the purchase so that the deliver-order request the
        // purchase causes can reach this callback; the response it returns answers that request.
        delivery.subscribeToDeliverOrder(order -> {
            System.out.println("Deliver order " + order.getOrderId() + ": " + order.getQuantity() + " x "
                    + order.getProductId() + ", total " + order.getTotalPrice());
            DeliverOrderResponse response = new DeliverOrderResponse();
            // The application order id is built from the service's order id; for example, order 42
            // gives "example-42".
            response.setApplicationOrderId("example-" + order.getOrderId());
            response.setDeliveryDate(new Date());
            // countDown releases the await further down in run once the first order has been
            // handled.
            delivered.countDown();
            return response;
        });

        MakePurchaseRequest purchase = new MakePurchaseRequest();
        purchase.setAccountId(accountId);
        purchase.setAccessToken(token.getAccessToken());
        purchase.setProductId(productId);
        purchase.setQuantity(1);
        purchase.setTotalPrice(price);
        purchase.setValidatePrice(true);
        // The purchase id is obtained from the billing service before makePurchase and read back
        // afterwards for the printout.
        purchase.setPurchaseId(billing.obtainNewPurchaseId());
        billing.makePurchase(purchase);
        System.out.println("Bought 1 x " + productId + " for " + price + " (purchase " + purchase.getPurchaseId() + ")");

        // await returns false if no order arrives within 10 seconds, and then the balance is not
        // read again.
        if (delivered.await(10, TimeUnit.SECONDS)) {
            System.out.println("Balance now " + accounts.retrieveAccountInfo(accountId).getBalance());
        } else {
            System.out.println("No order was delivered");
        }

        delivery.unsubscribeFromDeliverOrder();
        SignOutRequest signOut = new SignOutRequest();
        signOut.setAccountId(accountId);
        signOut.setAccessToken(token.getAccessToken());
        authentication.signOut(signOut);
        System.out.println("Signed out");
    }
}
