/*
 * Builds a matched format writer and reader over given character streams.
 */
package eu.welvador.api.format;

import java.io.Reader;
import java.io.Writer;

public interface FormatFactory {
    FormatWriter createWriter(Writer writer) throws Exception;
    FormatReader createReader(Reader reader) throws Exception;
}
