/*
 * Carries the sign-out data: the account, the access token and the user's IP, mapped to and from a
 * format object keyed account_id, access_token and user_ip.
 */
package eu.welvador.api.services.authentication;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Request;

public class SignOutRequest implements Request {

    /**
     * Defaults are empty strings, kept for any key missing from deserialized input.
     */
    private String accountId = "";
    private String accessToken = "";
    private String userIp = "";

    public final String getAccountId() {
        return accountId;
    }

    public final String getAccessToken() {
        return accessToken;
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

    public final void setUserIp(String value) {
        this.userIp = value;
    }

    @Override
    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();
        // Null values become empty strings, so each of the three keys is always written.
        fw.field("account_id").value((getAccountId() != null) ? getAccountId() : "");
        fw.field("access_token").value((getAccessToken() != null) ? getAccessToken() : "");
        fw.field("user_ip").value((getUserIp() != null) ? getUserIp() : "");
        fw.endObject();
    }

    @Override
    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();
        // Unlike the sign-in and refresh requests there is no long_lived key; if one arrives,
        // readAny skips it like any other unknown key.
        while (fr.hasNext()) {
            String f = fr.readField();
            if (f.equals("account_id"))
                setAccountId(fr.readString());
            else if (f.equals("access_token"))
                setAccessToken(fr.readString());
            else if (f.equals("user_ip"))
                setUserIp(fr.readString());
            else
                fr.readAny();  // skip field's value
        }
        fr.endObject();
    }

}
