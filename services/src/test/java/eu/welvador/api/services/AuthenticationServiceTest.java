/*
 * Checks sign-in, token refresh and sign-out against account 1001, whose sign-in code is 4321. A
 * token is issued only for the right code. A refresh replaces the old token, so the old one can't
 * be refreshed again, and sign-out ends a token.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import eu.welvador.api.services.authentication.AccessTokenInfo;
import eu.welvador.api.services.authentication.RefreshAccessTokenRequest;
import eu.welvador.api.services.authentication.SignOutRequest;

import java.util.Date;

import org.junit.Test;

public class AuthenticationServiceTest extends StandInCase {

    @Test
    public void signInGivesTokenAndRefusesWrongCode() throws Exception {
        AccessTokenInfo token = signIn("1001", "4321");
        assertFalse(token.getAccessToken().isEmpty());
        // The expiration date must already lie in the future when the token is issued.
        assertTrue(token.getExpirationDate().after(new Date()));

        try {
            // "0000" is not the code of account 1001, so sign-in is refused with
            // AccountAuthenticationException.
            signIn("1001", "0000");
            throw new AssertionError("AccountAuthenticationException expected");
        } catch (AccountAuthenticationException e) {
            // expected
        }
    }

    @Test
    public void refreshGivesNewTokenAndRefusesOldOne() throws Exception {
        AccessTokenInfo old = signIn("1001", "4321");
        AccessTokenInfo fresh = authentication.refreshAccessToken(refresh(old.getAccessToken()));
        assertNotEquals(old.getAccessToken(), fresh.getAccessToken());
        // Buying with the fresh token shows that it is accepted for purchases, not merely issued.
        buy("1001", fresh.getAccessToken(), "gold_pack", 9.99);

        try {
            // The token that the refresh replaced is refused when it is used for a second refresh.
            authentication.refreshAccessToken(refresh(old.getAccessToken()));
            throw new AssertionError("AccountAuthenticationException expected");
        } catch (AccountAuthenticationException e) {
            // expected
        }
    }

    @Test
    public void signOutEndsToken() throws Exception {
        AccessTokenInfo token = signIn("1001", "4321");
        SignOutRequest request = new SignOutRequest();
        request.setAccountId("1001");
        request.setAccessToken(token.getAccessToken());
        authentication.signOut(request);

        try {
            // After sign-out, a refresh with the same token is refused, which is how the test sees
            // that the token has ended.
            authentication.refreshAccessToken(refresh(token.getAccessToken()));
            throw new AssertionError("AccountAuthenticationException expected");
        } catch (AccountAuthenticationException e) {
            // expected
        }
    }

    /**
     * Always builds the request for account 1001, with only the token varying.
     */
    private static RefreshAccessTokenRequest refresh(String accessToken) {
        RefreshAccessTokenRequest request = new RefreshAccessTokenRequest();
        request.setAccountId("1001");
        request.setAccessToken(accessToken);
        return request;
    }
}
