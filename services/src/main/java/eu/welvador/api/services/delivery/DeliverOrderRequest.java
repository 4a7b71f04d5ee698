/*
 * Carries the details of one delivery order as a mutable bean and converts it to and from a keyed
 * object through FormatWriter and FormatReader. Callers fill it through the setters or through
 * deserialize, then read it through the getters or write it with serialize. Both directions use
 * the same twelve snake_case keys, so a renamed key must change in both methods. Every field
 * starts at a non-null default, and serialize replaces any null set later with an empty string or
 * zero, so the written object always carries all twelve keys.
 */
package eu.welvador.api.services.delivery;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Request;

import java.util.Date;

public class DeliverOrderRequest implements Request {
    public final String getOrderId() {
        return this.orderId;
    }

    public final String getAccountId() {
        return this.accountId;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final long getQuantity() {
        return this.quantity;
    }

    public final long getExpiration() {
        return this.expiration;
    }

    public final double getTotalPrice() {
        return this.totalPrice;
    }

    public final String getCurrency() {
        return this.currency;
    }

    /**
     * The same Date instance is stored by setOrderDate and returned here, so changing that Date
     * after the call also changes this request.
     */
    public final Date getOrderDate() {
        return this.orderDate;
    }

    public final String getUserIp() {
        return this.userIp;
    }

    public final String getAddress() {
        return this.address;
    }

    public final String getReceiverName() {
        return this.receiverName;
    }

    public final String getCustomData() {
        return this.customData;
    }


    public final void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public final void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public final void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    public final void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public final void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public final void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * Strings default to empty and the date to the epoch, so a request deserialized from an object
     * that lacks some keys still returns non-null values for them.
     */
    private String orderId = "";
    private String accountId = "";
    private String productId = "";
    private long quantity = 0;
    private long expiration = 0;
    private double totalPrice = 0.0;
    private String currency = "";
    /**
     * The default is the epoch instant, whose millisecond count from getTime is 0, the same value
     * serialize writes for a null date.
     */
    private Date orderDate = new Date(0);
    private String userIp = "";
    private String address = "";
    private String receiverName = "";
    private String customData = "";

    @Override
    public void serialize(FormatWriter writer) throws Exception {
        // beginObject and endObject must bracket the field writes, and the fields are written in
        // this fixed order.
        writer.beginObject();

        // Each string getter is checked for null because the setters accept null; a null goes out
        // as an empty string, the same value an untouched field has.
        writer.field("order_id").value(getOrderId() != null ? getOrderId() : "" );
        writer.field("account_id").value(getAccountId() != null ? getAccountId() : "" );
        writer.field("product_id").value(getProductId() != null ? getProductId() : "" );
        // quantity, expiration and total_price are primitives and cannot be null, so they are
        // written without a check; an unset request writes 0, 0 and 0.0.
        writer.field("quantity").value(getQuantity());
        writer.field("expiration").value(getExpiration());
        writer.field("total_price").value(getTotalPrice());
        writer.field("currency").value(getCurrency() != null ? getCurrency() : "" );
        // The date goes out as milliseconds since the epoch and a null date as 0L, which
        // deserialize reads back as new Date(0), the field default.
        writer.field("order_date").value(getOrderDate() != null ? getOrderDate().getTime() : 0L);
        writer.field("user_ip").value(getUserIp() != null ? getUserIp() : "" );
        writer.field("address").value(getAddress() != null ? getAddress() : "" );
        writer.field("receiver_name").value(getReceiverName() != null ? getReceiverName() : "" );
        writer.field("custom_data").value(getCustomData() != null ? getCustomData() : "" );

        writer.endObject();
    }

    @Override
    public void deserialize(FormatReader reader) throws Exception {
        reader.beginObject();

        // Keys are matched in whatever order the reader yields them; a key that appears twice
        // keeps the value of its last occurrence, because each match calls the setter again.
        while(reader.hasNext())
        {
            String field = reader.readField();

            if (field.equals("order_id")) {
                setOrderId(reader.readString());
                continue;
            }
            if (field.equals("account_id")) {
                setAccountId(reader.readString());
                continue;
            }
            if (field.equals("product_id")) {
                setProductId(reader.readString());
                continue;
            }
            if (field.equals("quantity")) {
                setQuantity(reader.readLong());
                continue;
            }
            if (field.equals("expiration")) {
                setExpiration(reader.readLong());
                continue;
            }
            if (field.equals("total_price")) {
                setTotalPrice(reader.readDouble());
                continue;
            }
            if (field.equals("currency")) {
                setCurrency(reader.readString());
                continue;
            }
            if (field.equals("order_date")) {
                // The long millisecond count is wrapped in a new Date, the reverse of getTime in
                // serialize.
                setOrderDate(new Date(reader.readLong()));
                continue;
            }
            if (field.equals("user_ip")) {
                setUserIp(reader.readString());
                continue;
            }
            if (field.equals("address")) {
                setAddress(reader.readString());
                continue;
            }
            if (field.equals("receiver_name")) {
                setReceiverName(reader.readString());
                continue;
            }
            if (field.equals("custom_data")) {
                setCustomData(reader.readString());
                continue;
            }

            // An unrecognised key has its value consumed and discarded through readAny before the
            // loop asks for the next key, so objects with extra keys still load.
            reader.readAny();
        }

        reader.endObject();
    }
}
