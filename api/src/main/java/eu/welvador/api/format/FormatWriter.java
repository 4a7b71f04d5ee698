/*
 * Declares a streaming writer for nested objects, lists, named fields and scalar or null values;
 * each call returns the writer, so calls chain as in field(name).value(x).
 */
package eu.welvador.api.format;

public interface FormatWriter {
    FormatWriter beginObject() throws Exception;
    FormatWriter endObject() throws Exception;

    FormatWriter beginList() throws Exception;
    FormatWriter endList() throws Exception;

    FormatWriter field(String name) throws Exception;

    FormatWriter value(boolean value) throws Exception;
    FormatWriter value(int value) throws Exception;
    FormatWriter value(long value) throws Exception;
    FormatWriter value(double value) throws Exception;
    FormatWriter value(String value) throws Exception;

    FormatWriter nullValue() throws Exception;
}
