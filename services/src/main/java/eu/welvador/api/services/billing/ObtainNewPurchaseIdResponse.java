/*
 * Carries the single purchase_id string that BillingService.obtainNewPurchaseIdAsync hands to its
 * caller. It writes that one key, substituting the empty string for null, and on reading sets it
 * only when the key is present, so input without the key leaves the empty default.
 */
package eu.welvador.api.services.billing;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Response;

public class ObtainNewPurchaseIdResponse implements Response {

    // field 'purchase_id', type 'string'
    private String purchaseId = "";

    public final String getPurchaseId() {
        return purchaseId;
    }

    public final void setPurchaseId(String value) {
        this.purchaseId = value;
    }

    @Override
    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();

        fw.field("purchase_id").value((getPurchaseId() != null) ? getPurchaseId(): "");

        fw.endObject();
    }

    @Override
    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();

        while(fr.hasNext()){
            String fname = fr.readField();

            if (fname.equals("purchase_id")) {
                setPurchaseId(fr.readString());
                continue;
            }

            // Any other key's value is skipped, so a reply with extra fields still yields its
            // purchase id.
            fr.readAny();
        }
        fr.endObject();
    }
}
