/*
 * Subscribe message carrying one subscription id, written as an object with a single
 * "subscription_id" field. Reading accepts fields in any order and skips fields it does not know,
 * so a message with extra fields still decodes.
 */
package eu.welvador.api.services;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;

class SubscribeRequest implements Request {

    SubscribeRequest(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    private String subscriptionId = null;

    public final String getSubscriptionId() {
        return this.subscriptionId;
    }

    public final void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    @Override
    public void serialize(FormatWriter writer) throws Exception {
        writer.beginObject();
        writer.field("subscription_id").value(getSubscriptionId());
        writer.endObject();
    }

    @Override
    public void deserialize(FormatReader reader) throws Exception {
        reader.beginObject();
        // Loops until the object is exhausted; a missing "subscription_id" leaves the id null.
        while (reader.hasNext()) {
            final String field = reader.readField();
            if (field.equals("subscription_id")) {
                setSubscriptionId(reader.readString());
            } else {
                // unknown field, skipping
                reader.readAny();
            }
        }
        reader.endObject();
    }
}
