/*
 * Supplies JSON-backed format readers and writers, each wrapping the given character stream.
 */
package eu.welvador.api.format;

import java.io.Reader;
import java.io.Writer;

public class JsonFormatFactory implements FormatFactory {

    public FormatWriter createWriter(Writer writer) throws Exception {
        return new JsonFormatWriter(writer);
    }

    public FormatReader createReader(Reader reader) throws Exception {
        return new JsonFormatReader(reader);
    }
}
