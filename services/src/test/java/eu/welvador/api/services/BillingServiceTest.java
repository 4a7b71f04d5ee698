/*
 * Checks BillingService through the buy and cancel helpers of StandInCase. Each call gives a new
 * purchase id, and a purchase takes its total from the balance or fails for lack of funds. A
 * cancel restores the balance, and only once.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BillingServiceTest extends StandInCase {

    @Test
    public void obtainNewPurchaseIdGivesNewIds() throws Exception {
        assertNotEquals(billing.obtainNewPurchaseId(), billing.obtainNewPurchaseId());
    }

    @Test
    public void makePurchaseTakesTotalFromBalance() throws Exception {
        String token = signIn("1001", "4321").getAccessToken();
        buy("1001", token, "sword", 25.0);
        // The balance of 100.0 less the total of 25.0 leaves 75.0.
        assertEquals(75.0, accounts.retrieveAccountInfo("1001").getBalance(), 1e-9);

        String poorToken = signIn("1002", "8765").getAccessToken();
        try {
            // The balance of account 1002 can't cover 25.0, so the purchase must fail with
            // InsufficientFundsException.
            buy("1002", poorToken, "sword", 25.0);
            throw new AssertionError("InsufficientFundsException expected");
        } catch (InsufficientFundsException e) {
            // expected
        }
    }

    @Test
    public void cancelPurchaseGivesBalanceBackOnce() throws Exception {
        String token = signIn("1001", "4321").getAccessToken();
        String purchaseId = buy("1001", token, "sword", 25.0);
        cancel("1001", token, purchaseId);
        assertEquals(100.0, accounts.retrieveAccountInfo("1001").getBalance(), 1e-9);

        try {
            // The purchase is already cancelled, so a second cancel must throw
            // NonCancellablePurchaseException.
            cancel("1001", token, purchaseId);
            throw new AssertionError("NonCancellablePurchaseException expected");
        } catch (NonCancellablePurchaseException e) {
            // expected
        }
    }
}
