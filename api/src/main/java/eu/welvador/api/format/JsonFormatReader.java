/*
 * Adapts a Jackson streaming parser to the format reader contract as a one-token cursor. The
 * constructor primes the first token, the is* methods only inspect the current token, and each
 * consuming method checks it, takes its data and then advances. An object or list is walked as
 * beginX, a hasNext loop, then endX; inside an object, readField moves the cursor onto the value
 * that the next read call consumes. The last field name read is kept only to label error messages.
 */
package eu.welvador.api.format;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class JsonFormatReader implements FormatReader {
    private final JsonParser jr;

    private String lastField;

    public JsonFormatReader(Reader reader) throws Exception {
        jr = new JsonFactory().createJsonParser(reader);
        // Primes the parser so the current token is the document's first; without it every is*
        // check would see no token. Empty input leaves the token null, which isEOF reports.
        jr.nextToken();
    }

    public boolean isBeginObject() throws Exception {
        return jr.getCurrentToken() == JsonToken.START_OBJECT;
    }

    public boolean isEndObject() throws Exception {
        return jr.getCurrentToken() == JsonToken.END_OBJECT;
    }

    public boolean isBeginList() throws Exception {
        return jr.getCurrentToken() == JsonToken.START_ARRAY;
    }

    public boolean isEndList() throws Exception {
        return jr.getCurrentToken() == JsonToken.END_ARRAY;
    }

    public boolean isField() throws Exception {
        return jr.getCurrentToken() == JsonToken.FIELD_NAME;
    }

    public boolean isValue() throws Exception {
        // Scalar tokens include null, so the read methods must also exclude null through isNull;
        // the hasCurrentToken guard keeps this false at end of input.
        return jr.hasCurrentToken() && jr.getCurrentToken().isScalarValue();
    }

    public boolean isNull() throws Exception {
        return jr.getCurrentToken() == JsonToken.VALUE_NULL;
    }

    public boolean isEOF() throws Exception {
        return jr.getCurrentToken() == null;
    }

    public boolean hasNext() throws Exception {
        // True until the cursor sits on a closing token, so a field or item loop stops right
        // before endObject or endList; with no current token it also returns true.
        return !isEndObject() && !isEndList();
    }

    public void beginObject() throws Exception {
        ensureToken(JsonToken.START_OBJECT);
        jr.nextToken();
    }
    public void endObject() throws Exception {
        ensureToken(JsonToken.END_OBJECT);
        jr.nextToken();
    }

    public void beginList() throws Exception {
        ensureToken(JsonToken.START_ARRAY);
        jr.nextToken();
    }

    public void endList() throws Exception {
        ensureToken(JsonToken.END_ARRAY);
        jr.nextToken();
    }

    public String readField() throws Exception {
        ensureToken(JsonToken.FIELD_NAME);
        String name = jr.getCurrentName();
        // Advances onto the field's value so the next read call or readAny consumes it.
        jr.nextToken();
        lastField = name;
        return name;
    }

    public String readString() throws Exception {
        // Any non-null scalar passes, so numbers and booleans are accepted here too and returned
        // as their text.
        if (!isValue() || isNull()) {
            unexpectedToken(JsonToken.VALUE_STRING, jr.getCurrentToken());
        }
        String value = jr.getText();
        jr.nextToken();
        return value;
    }

    public int readInt() throws Exception {
        if (!isValue() || isNull()) {
            unexpectedToken(JsonToken.VALUE_NUMBER_INT, jr.getCurrentToken());
        }
        int value = jr.getIntValue();
        jr.nextToken();
        return value;
    }

    public long readLong() throws Exception {
        if (!isValue() || isNull()) {
            unexpectedToken(JsonToken.VALUE_NUMBER_INT, jr.getCurrentToken());
        }
        long value = jr.getLongValue();
        jr.nextToken();
        return value;
    }

    public double readDouble() throws Exception {
        if (!isValue() || isNull()) {
            unexpectedToken(JsonToken.VALUE_NUMBER_INT, jr.getCurrentToken());
        }
        double value = jr.getDoubleValue();
        jr.nextToken();
        return value;
    }

    public boolean readBoolean() throws Exception {
        if (!isValue() || isNull()) {
            unexpectedToken(JsonToken.VALUE_NUMBER_INT, jr.getCurrentToken());
        }
        boolean value = jr.getBooleanValue();
        jr.nextToken();
        return value;
    }

    public void readAny() throws Exception {
        // On a start token skipChildren jumps to the matching end token, and on a scalar it stays
        // put; the following nextToken steps past it, so exactly one value is skipped.
        jr.skipChildren();
        jr.nextToken();
    }

    private void ensureToken(JsonToken expected) throws Exception {
        if (jr.getCurrentToken() != expected) {
            unexpectedToken(expected, jr.getCurrentToken());
        }
    }

    private void unexpectedToken(JsonToken expected, JsonToken actual) throws Exception {
        // The message names both tokens and the last field read, which is null before any
        // readField call.
        throw new IOException(String.format("Expected '%s' but '%s' was found: %s", expected, actual, lastField));
    }
}
