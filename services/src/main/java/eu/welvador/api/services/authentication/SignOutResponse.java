/*
 * Represents an empty sign-out reply: it writes an object with no keys and, when reading, consumes
 * and discards every key and value it finds.
 */
package eu.welvador.api.services.authentication;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Response;

public class SignOutResponse implements Response {

    @Override
    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();

        fw.endObject();
    }

    @Override
    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();
        while (fr.hasNext()) {
            fr.readField();

            fr.readAny();  // skip field's value
        }
        fr.endObject();
    }

}
