/*
 * Holds the result of a delivery order, an application order id and a delivery date, and converts
 * it to and from a keyed object through FormatWriter and FormatReader using the same two keys in
 * both directions. A null is written as an empty string or 0L, and unknown keys are skipped when
 * reading.
 */
package eu.welvador.api.services.delivery;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Response;

import java.util.Date;

public class DeliverOrderResponse implements Response {
    public final String getApplicationOrderId() {
        return this.applicationOrderId;
    }

    public final Date getDeliveryDate() {
        return this.deliveryDate;
    }


    public final void setApplicationOrderId(String applicationOrderId) {
        this.applicationOrderId = applicationOrderId;
    }

    public final void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    private String applicationOrderId = "";
    private Date deliveryDate = new Date(0);

    @Override
    public void serialize(FormatWriter writer) throws Exception {
        writer.beginObject();

        writer.field("application_order_id").value(getApplicationOrderId() != null ? getApplicationOrderId() : "" );
        // The date is sent as epoch milliseconds; null becomes 0L, which reads back as new
        // Date(0), matching the field default.
        writer.field("delivery_date").value(getDeliveryDate() != null ? getDeliveryDate().getTime() : 0L);

        writer.endObject();
    }

    @Override
    public void deserialize(FormatReader reader) throws Exception {
        reader.beginObject();

        while(reader.hasNext())
        {
            String field = reader.readField();

            if (field.equals("application_order_id")) {
                setApplicationOrderId(reader.readString());
                continue;
            }
            if (field.equals("delivery_date")) {
                setDeliveryDate(new Date(reader.readLong()));
                continue;
            }

            // Values under any other key are read and dropped so the loop can continue with the
            // next key.
            reader.readAny();
        }

        reader.endObject();
    }
}
