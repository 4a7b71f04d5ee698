/*
 * Represents an empty reply to a purchase: it writes an empty object and, when reading, consumes
 * and discards every field it meets.
 */
package eu.welvador.api.services.billing;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Response;

public class MakePurchaseResponse implements Response {

    @Override
    public void serialize(FormatWriter fw) throws Exception {
        fw.beginObject();

        fw.endObject();
    }

    @Override
    public void deserialize(FormatReader fr) throws Exception {
        fr.beginObject();

        while(fr.hasNext()){
            fr.readField();

            fr.readAny();
        }
        fr.endObject();
    }
}
