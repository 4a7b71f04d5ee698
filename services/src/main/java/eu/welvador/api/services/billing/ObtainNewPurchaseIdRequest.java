/*
 * Request with no fields: it serializes as an empty object, and reading one skips whatever keys
 * the input holds.
 */
package eu.welvador.api.services.billing;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Request;

public class ObtainNewPurchaseIdRequest implements Request {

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
