/*
 * Carries the twelve fields of a purchase order and maps them to and from a keyed object: account,
 * access token, product, quantity, total price, currency, a price-validation flag, address,
 * receiver name, user IP and two purchase ids. serialize writes every key in a fixed order.
 * deserialize accepts any subset of the keys in any order, so fields whose keys are missing keep
 * their defaults. BillingService sends an instance of it as is, so whatever the setters stored is
 * what goes out.
 */
package eu.welvador.api.services.billing;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Request;

public class MakePurchaseRequest implements Request {

    // field 'account_id', type 'string'
    private String accountId = "";
    // field 'access_token', type 'string'
    private String accessToken = "";
    // field 'product_id', type 'string'
    private String productId = "";
    // field 'quantity', type 'long'
    private long quantity = 0L;
    // field 'total_price', type 'double'
    private double totalPrice = 0.0;
    // field 'currency', type 'string'
    private String currency = "";
    // field 'validate_price', type 'bool'
    private boolean validatePrice = false;
    // field 'address', type 'string'
    private String address = "";
    // field 'receiver_name', type 'string'
    private String receiverName = "";
    // field 'user_ip', type 'string'
    private String userIp = "";
    // field 'application_purchase_id', type 'string'
    private String applicationPurchaseId = "";
    // field 'purchase_id', type 'string'
    private String purchaseId = "";

    public final String getAccountId() {
        return accountId;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getProductId() {
        return productId;
    }

    public final long getQuantity() {
        return quantity;
    }

    public final double getTotalPrice() {
        return totalPrice;
    }

    public final String getCurrency() {
        return currency;
    }

    public final boolean getValidatePrice() {
        return validatePrice;
    }

    public final String getAddress() {
        return address;
    }

    public final String getReceiverName() {
        return receiverName;
    }

    public final String getUserIp() {
        return userIp;
    }

    public final String getApplicationPurchaseId() {
        return applicationPurchaseId;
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

    public final void setProductId(String value) {
        this.productId = value;
    }

    /**
     * No range check is made: zero or negative quantities are stored and serialized as given.
     */
    public final void setQuantity(long value) {
        this.quantity = value;
    }

    /**
     * Stored as a binary double with no rounding, so a total computed as 0.1 + 0.2 is held as
     * 0.30000000000000004, not 0.3.
     */
    public final void setTotalPrice(double value) {
        this.totalPrice = value;
    }

    public final void setCurrency(String value) {
        this.currency = value;
    }

    public final void setValidatePrice(boolean value) {
        this.validatePrice = value;
    }

    public final void setAddress(String value) {
        this.address = value;
    }

    public final void setReceiverName(String value) {
        this.receiverName = value;
    }

    public final void setUserIp(String value) {
        this.userIp = value;
    }

    public final void setApplicationPurchaseId(String value) {
        this.applicationPurchaseId = value;
    }

    public final void setPurchaseId(String value) {
        this.purchaseId = value;
    }

    @Override
    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();

        // String fields fall back to the empty string when null; quantity, total_price and
        // validate_price are primitives that cannot be null and are written directly.
        fw.field("account_id").value((getAccountId() != null) ? getAccountId(): "");
        fw.field("access_token").value((getAccessToken() != null) ? getAccessToken(): "");
        fw.field("product_id").value((getProductId() != null) ? getProductId(): "");
        // The order of these calls fixes the key order of the output, from account_id first to
        // purchase_id last.
        fw.field("quantity").value(getQuantity());
        fw.field("total_price").value(getTotalPrice());
        fw.field("currency").value((getCurrency() != null) ? getCurrency(): "");
        fw.field("validate_price").value(getValidatePrice());
        fw.field("address").value((getAddress() != null) ? getAddress(): "");
        fw.field("receiver_name").value((getReceiverName() != null) ? getReceiverName(): "");
        fw.field("user_ip").value((getUserIp() != null) ? getUserIp(): "");
        fw.field("application_purchase_id").value((getApplicationPurchaseId() != null) ? getApplicationPurchaseId(): "");
        fw.field("purchase_id").value((getPurchaseId() != null) ? getPurchaseId(): "");

        fw.endObject();
    }

    @Override
    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();

        // Each pass reads one key and dispatches by exact, case-sensitive name; for input holding
        // quantity 2 and one unknown key, quantity becomes 2, the unknown value is skipped and the
        // other eleven fields keep what they held.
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
            if (fname.equals("product_id")) {
                setProductId(fr.readString());
                continue;
            }
            if (fname.equals("quantity")) {
                // The three primitive fields use readLong, readDouble and readBoolean, so the
                // value under each of those keys has to be of the matching kind.
                setQuantity(fr.readLong());
                continue;
            }
            if (fname.equals("total_price")) {
                setTotalPrice(fr.readDouble());
                continue;
            }
            if (fname.equals("currency")) {
                setCurrency(fr.readString());
                continue;
            }
            if (fname.equals("validate_price")) {
                setValidatePrice(fr.readBoolean());
                continue;
            }
            if (fname.equals("address")) {
                setAddress(fr.readString());
                continue;
            }
            if (fname.equals("receiver_name")) {
                setReceiverName(fr.readString());
                continue;
            }
            if (fname.equals("user_ip")) {
                setUserIp(fr.readString());
                continue;
            }
            if (fname.equals("application_purchase_id")) {
                setApplicationPurchaseId(fr.readString());
                continue;
            }
            // application_purchase_id and purchase_id are read independently; nothing here links
            // one to the other.
            if (fname.equals("purchase_id")) {
                setPurchaseId(fr.readString());
                continue;
            }

            // Skipping unknown keys lets input with extra fields be read without error.
            fr.readAny();
        }
        fr.endObject();
    }
}
