/*
 * Turns a protocol error into a serializable error whose wire form is an object with one "message"
 * field. Deserializing stores that field as the description, which then replaces the constructor
 * message in getMessage.
 */
package eu.welvador.api.services;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;

/**
 * Protocol exception.
 */
public abstract class ProtocolException extends APIException implements Error {
    private String description = "";

    public ProtocolException() {
        this("Protocol error.");
    }

    public ProtocolException(String message) {
        super(message);
    }

    @Override
    public String getMessage() {
        return description != null && !description.isEmpty() ?
            description :
            super.getMessage();
    }

    @Override
    public void serialize(FormatWriter writer) throws Exception {
        writer.beginObject();
        writer.field("message").value(getMessage());
        writer.endObject();
    }

    @Override
    public void deserialize(FormatReader reader) throws Exception {
        reader.beginObject();
        // The loop stops on the closing brace; unknown fields are skipped whole through readAny,
        // which leaves the cursor on the next field name.
        while (reader.hasNext()) {
            String field = reader.readField();
            if (field.equals("message")) {
                description = reader.readString();
            } else {
                reader.readAny();
            }
        }
        reader.endObject();
    }
}
