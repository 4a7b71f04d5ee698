/*
 * Holds the four string fields sent to cancel a purchase and converts them to and from a keyed
 * object through FormatWriter and FormatReader. serialize always writes all four keys, while
 * deserialize fills only the keys it finds.
 */
package eu.welvador.api.services.billing;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Request;

public class CancelPurchaseRequest implements Request {

    // field 'account_id', type 'string'
    private String accountId = "";
    // field 'access_token', type 'string'
    private String accessToken = "";
    // field 'user_ip', type 'string'
    private String userIp = "";
    // field 'purchase_id', type 'string'
    private String purchaseId = "";

    public final String getAccountId() {
        return accountId;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getUserIp() {
        return userIp;
    }

    public final String getPurchaseId() {
        return purchaseId;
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

    public final void setPurchaseId(String value) {
        this.purchaseId = value;
    }

    @Override
    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();

        // A null field is written as the empty string, so after setPurchaseId(null) the output
        // still carries purchase_id, with an empty value.
        fw.field("account_id").value((getAccountId() != null) ? getAccountId(): "");
        fw.field("access_token").value((getAccessToken() != null) ? getAccessToken(): "");
        fw.field("user_ip").value((getUserIp() != null) ? getUserIp(): "");
        fw.field("purchase_id").value((getPurchaseId() != null) ? getPurchaseId(): "");

        fw.endObject();
    }

    @Override
    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();

        // Keys are matched in any order; a repeated key overwrites the earlier value, and a key
        // absent from the input leaves its field as it was, which is empty for a new object.
        while(fr.hasNext()){
            String fname = fr.readField();

            if (fname.equals("account_id")) {
                setAccountId(fr.readString());
                continue;
            }
            if (fname.equals("access_token")) {
                setAccessToken(fr.readString());
                continue;
            }
            if (fname.equals("user_ip")) {
                setUserIp(fr.readString());
                continue;
            }
            if (fname.equals("purchase_id")) {
                setPurchaseId(fr.readString());
                continue;
            }

            // An unrecognised key has its value consumed and dropped, which keeps the reader
            // positioned at the next field name.
            fr.readAny();
        }
        fr.endObject();
    }
}
