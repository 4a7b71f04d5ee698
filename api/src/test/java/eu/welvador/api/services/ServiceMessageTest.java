/*
 * Checks the text form of ServiceMessage: a line with the category and type, one name:value header
 * per line, a blank line, then the content. deserialize must reject text that lacks any of these
 * parts.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ServiceMessageTest {

    @Test
    public void roundTripKeepsTagHeadersAndContent() throws Exception {
        // A LinkedHashMap keeps insertion order, so the headers serialize as tag, empty, note, and
        // the whole text can be compared exactly.
        Map<String, String> metadata = new LinkedHashMap<String, String>();
        metadata.put(ServiceMessage.Header.TAG, "7");
        metadata.put("empty", "");
        metadata.put("note", "two\nlines: here");
        String text = ServiceMessage.createRequest("sign_in_request", "{\"a\":\"x:\\ny\"}\n", metadata).serialize();

        // A newline inside a header value is written as backslash-n, a colon after the first one
        // stays literal, and the content after the blank line is kept unchanged, including its own
        // escapes.
        assertEquals("REQUEST sign_in_request\ntag:7\nempty:\nnote:two\\nlines: here\n\n{\"a\":\"x:\\ny\"}\n", text);
        ServiceMessage msg = ServiceMessage.deserialize(text);
        assertEquals(ServiceMessage.Category.REQUEST, msg.getCategory());
        assertEquals("sign_in_request", msg.getType());
        assertEquals("7", msg.getTag());
        assertEquals("", msg.getHeader("empty"));
        assertEquals("two\nlines: here", msg.getHeader("note"));
        assertEquals("{\"a\":\"x:\\ny\"}\n", msg.getContent());
    }

    @Test
    public void deserializeRejectsMalformedMessages() {
        // Each case breaks the one rule named in its comment, and deserialize must throw
        // IOException for every one of them.
        String[] malformed = {
            "",                              // no category
            "NOTICE a\n\n{}",                // unknown category
            "REQUEST \n\n{}",                // empty type
            "REQUEST a b\n\n{}",             // type not followed by a newline
            "REQUEST a\ntag 7\n\n{}",        // header name without ':'
            "REQUEST a\ntag:7\n",            // no blank line ending the headers
        };
        for (String text : malformed) {
            try {
                ServiceMessage.deserialize(text);
                fail("IOException expected for " + text);
            } catch (IOException e) {
                // expected
            }
        }
    }
}
