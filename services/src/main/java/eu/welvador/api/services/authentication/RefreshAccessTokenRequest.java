/*
 * Carries a token refresh's account, current access token, long-lived flag and user IP, and maps
 * them to and from a format object keyed account_id, access_token, long_lived and user_ip.
 */
package eu.welvador.api.services.authentication;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Request;

public class RefreshAccessTokenRequest implements Request {

    /**
     * String fields default to empty, so an unset field is sent as an empty string rather than
     * left out.
     */
    private String accountId = "";
    private String accessToken = "";
    private boolean longLived = false;
    private String userIp = "";

    public final String getAccountId() {
        return accountId;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final boolean getLongLived() {
        return longLived;
    }

    public final String getUserIp() {
        return userIp;
    }

    public final void setAccountId(String value) {
        this.accountId = value;
    }

    public final void setAccessToken(String value) {
        this.accessToken = value;
    }

    public final void setLongLived(boolean value) {
        this.longLived = value;
    }

    public final void setUserIp(String value) {
        this.userIp = value;
    }

    @Override
    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();
        // Nulls set through the setters are written as empty strings, so every serialized object
        // has all four keys.
        fw.field("account_id").value((getAccountId() != null) ? getAccountId() : "");
        fw.field("access_token").value((getAccessToken() != null) ? getAccessToken() : "");
        fw.field("long_lived").value(getLongLived());
        fw.field("user_ip").value((getUserIp() != null) ? getUserIp() : "");
        fw.endObject();
    }

    @Override
    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();
        // Keys may come in any order. Unknown keys are skipped with readAny, and absent keys leave
        // the current field values in place.
        while (fr.hasNext()) {
            String f = fr.readField();
            if (f.equals("account_id"))
                setAccountId(fr.readString());
            else if (f.equals("access_token"))
                setAccessToken(fr.readString());
            else if (f.equals("long_lived"))
                setLongLived(fr.readBoolean());
            else if (f.equals("user_ip"))
                setUserIp(fr.readString());
            else
                fr.readAny();  // skip field's value
        }
        fr.endObject();
    }

}
