/*
 * Holds the AccessTokenInfo a sign-in returns, written and read as a nested object under the token
 * key.
 */
package eu.welvador.api.services.authentication;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Response;

public class SignInResponse implements Response {

    /**
     * Starts non-null, so a reply without a token key yields an empty token with epoch expiry, and
     * getToken returns null only after setToken(null).
     */
    private AccessTokenInfo token = new AccessTokenInfo();

    public final AccessTokenInfo getToken() {
        return token;
    }

    public final void setToken(AccessTokenInfo value) {
        this.token = value;
    }

    @Override
    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();
        {
            fw.field("token");
            getToken().serialize(fw);
        }
        fw.endObject();
    }

    @Override
    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();
        while (fr.hasNext()) {
            String f = fr.readField();
            if (f.equals("token"))
                getToken().deserialize(fr);
            else
                fr.readAny();  // skip field's value
        }
        fr.endObject();
    }

}
