/*
 * Adapts a Jackson streaming generator to the format writer contract, forwarding each call and
 * returning this for chaining. Output is flushed to the underlying writer whenever an object or
 * list is closed, so a finished top-level value reaches the stream as soon as its last end call
 * returns. The most recent field name is kept only for the null-string error message.
 */
package eu.welvador.api.format;

import java.io.IOException;
import java.io.Writer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

class JsonFormatWriter implements FormatWriter {
    private final JsonGenerator jw;

    private String lastField;

    public JsonFormatWriter(Writer writer) throws Exception {
        jw = new JsonFactory().createJsonGenerator(writer);
    }

    public FormatWriter beginObject() throws Exception {
        jw.writeStartObject();
        return this;
    }
    public FormatWriter endObject() throws Exception {
        jw.writeEndObject();
        // Flushing here pushes buffered output on every close, nested ones included.
        jw.flush();
        return this;
    }

    public FormatWriter beginList() throws Exception {
        jw.writeStartArray();
        return this;
    }
    public FormatWriter endList() throws Exception {
        jw.writeEndArray();
        jw.flush();
        return this;
    }

    public FormatWriter field(String name) throws Exception {
        lastField = name;
        jw.writeFieldName(name);
        return this;
    }

    public FormatWriter value(boolean value) throws Exception {
        jw.writeBoolean(value);
        return this;
    }

    public FormatWriter value(int value) throws Exception {
        jw.writeNumber(value);
        return this;
    }

    public FormatWriter value(long value) throws Exception {
        jw.writeNumber(value);
        return this;
    }

    public FormatWriter value(double value) throws Exception {
        jw.writeNumber(value);
        return this;
    }

    public FormatWriter value(String value) throws Exception {
        // A null string is refused instead of written; a JSON null needs nullValue.
        if (value == null) {
            throw new IOException("Null values are not allowed: " + lastField);
        }
        jw.writeString(value);
        return this;
    }

    public FormatWriter nullValue() throws Exception {
        jw.writeNull();
        return this;
    }
}
