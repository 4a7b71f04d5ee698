/*
 * Tests the JSON writer and reader that JsonFormatFactory makes. A nested structure written
 * through FormatWriter's chained calls is read back with FormatReader in the same order. Both
 * sides are expected to name the current field when a value is null or has the wrong token type,
 * and the reader must skip a whole nested value with readAny.
 */
package eu.welvador.api.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class JsonFormatTest {

    /**
     * One factory serves every test, and each test makes its own writer or reader from it, so no
     * reader or writer state carries over between tests.
     */
    private final FormatFactory factory = new JsonFormatFactory();

    @Test
    public void nestedObjectRoundTrip() throws Exception {
        StringWriter out = new StringWriter();
        FormatWriter w = factory.createWriter(out);
        w.beginObject().field("name").value("a");
        // The inner object is closed before "price", so the reader must find no more fields inside
        // it and then go on in the outer object.
        w.field("inner").beginObject().field("count").value(3L).field("ok").value(true).endObject();
        w.field("price").value(2.5).field("list").beginList().value(1).value(2).endList();
        w.endObject();

        FormatReader r = factory.createReader(new StringReader(out.toString()));
        r.beginObject();
        assertEquals("name", r.readField());
        assertEquals("a", r.readString());
        assertEquals("inner", r.readField());
        r.beginObject();
        assertEquals("count", r.readField());
        assertEquals(3L, r.readLong());
        assertEquals("ok", r.readField());
        assertTrue(r.readBoolean());
        // hasNext turns false after the last field of the inner object, before endObject consumes
        // its closing brace.
        assertFalse(r.hasNext());
        r.endObject();
        assertEquals("price", r.readField());
        assertEquals(2.5, r.readDouble(), 0.0);
        assertEquals("list", r.readField());
        r.beginList();
        assertEquals(1, r.readInt());
        assertEquals(2, r.readInt());
        r.endList();
        r.endObject();
        // isEOF is expected to be true only after the outermost endObject, which shows no trailing
        // input was written.
        assertTrue(r.isEOF());
    }

    @Test
    public void writingNullStringFailsNamingTheField() throws Exception {
        FormatWriter w = factory.createWriter(new StringWriter());
        w.beginObject().field("account_id");
        try {
            // The cast selects the String overload of value, and the IOException message is
            // expected to contain "account_id", the field still waiting for its value.
            w.value((String) null);
            fail("IOException expected");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("account_id"));
        }
    }

    @Test
    public void readingWrongTokenFailsNamingTheLastField() throws Exception {
        FormatReader r = factory.createReader(new StringReader("{\"balance\": null}"));
        r.beginObject();
        r.readField();
        try {
            // A JSON null where a number is asked for must fail with an IOException that names
            // "balance", the last field read.
            r.readDouble();
            fail("IOException expected");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("balance"));
        }
    }

    @Test
    public void readAnySkipsNestedValue() throws Exception {
        FormatReader r = factory.createReader(new StringReader("{\"skip\": {\"a\": [1, {\"b\": 2}]}, \"keep\": \"v\"}"));
        r.beginObject();
        assertEquals("skip", r.readField());
        // readAny must consume the whole object under "skip", including the list and the object
        // nested in it, so the next readField lands on "keep".
        r.readAny();
        assertEquals("keep", r.readField());
        assertEquals("v", r.readString());
        r.endObject();
    }
}
