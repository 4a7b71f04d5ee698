/*
 * Empty unsubscribe reply: written as an empty object, and on reading every field of the object is
 * consumed and discarded, so any body the server sends decodes.
 */
package eu.welvador.api.services;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;

class UnsubscribeResponse implements Response {

    @Override
    public void serialize(FormatWriter writer) throws Exception {
        writer.beginObject();
        writer.endObject();
    }

    @Override
    public void deserialize(FormatReader reader) throws Exception {
        reader.beginObject();
        while (reader.hasNext()) {
            reader.readField();
            // ignored
            reader.readAny();
        }
        reader.endObject();
    }
}
