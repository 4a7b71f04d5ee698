/*
 * Holds an access token string and its expiry time, and converts them to and from the format
 * layer's objects. The expiry is written as a millisecond count and read back into a Date.
 */
package eu.welvador.api.services.authentication;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Serializable;

import java.util.Date;

public class AccessTokenInfo implements Serializable {

    private String accessToken = "";
    /**
     * Starts at the epoch, so a token read from an object without expiration_date has getTime() of
     * 0.
     */
    private Date expirationDate = new Date(0);

    public final String getAccessToken() {
        return accessToken;
    }

    public final Date getExpirationDate() {
        return expirationDate;
    }

    public final void setAccessToken(String value) {
        this.accessToken = value;
    }

    public final void setExpirationDate(Date value) {
        this.expirationDate = value;
    }

    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();
        fw.field("access_token").value((getAccessToken() != null) ? getAccessToken() : "");
        // A null expiry is written as 0, the same value the default Date holds.
        fw.field("expiration_date").value((getExpirationDate() != null) ? getExpirationDate().getTime() : 0L);
        fw.endObject();
    }

    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();
        while (fr.hasNext()) {
            String f = fr.readField();
            if (f.equals("access_token"))
                setAccessToken(fr.readString());
            else if (f.equals("expiration_date"))
                setExpirationDate(new Date(fr.readLong()));
            else
                fr.readAny();  // skip field's value
        }
        fr.endObject();
    }
}
