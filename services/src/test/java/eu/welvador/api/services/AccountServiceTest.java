/*
 * Checks AccountService against the data that StandInCase loads. retrieveAccountInfo gives the
 * stored fields of account 1001 and throws UnknownAccountException for an id missing from the
 * data. After banAccount, the next retrieval shows the new state and the ban's end date.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;

import eu.welvador.api.services.account.AccountInfo;
import eu.welvador.api.services.account.AccountState;
import eu.welvador.api.services.account.BanAccountRequest;

import java.util.Date;

import org.junit.Test;

public class AccountServiceTest extends StandInCase {

    @Test
    public void retrieveAccountInfoGivesDataFileValues() throws Exception {
        AccountInfo info = accounts.retrieveAccountInfo("1001");
        assertEquals("1001", info.getAccountId());
        assertEquals(100.0, info.getBalance(), 1e-9);
        assertEquals(7, info.getLevel());
        assertEquals(2, info.getFlags());
        assertEquals(40, info.getLoyaltyPoints());
        assertEquals(AccountState.NORMAL, info.getState());

        try {
            // Account 9999 is not in the data, so the call must throw UnknownAccountException
            // rather than return.
            accounts.retrieveAccountInfo("9999");
            throw new AssertionError("UnknownAccountException expected");
        } catch (UnknownAccountException e) {
            // expected
        }
    }

    @Test
    public void banAccountSetsStateAndDate() throws Exception {
        // The ban ends one day later, 86400000 ms from now. Date equality compares milliseconds,
        // so the date must survive the round trip to the millisecond.
        Date until = new Date(System.currentTimeMillis() + 86400000L);
        BanAccountRequest request = new BanAccountRequest();
        request.setAccountId("1002");
        request.setBanFinishDate(until);
        request.setPublicReason("cheating");
        accounts.banAccount(request);

        AccountInfo info = accounts.retrieveAccountInfo("1002");
        assertEquals(AccountState.BANNED, info.getState());
        assertEquals(until, info.getBanFinishDate());
    }
}
