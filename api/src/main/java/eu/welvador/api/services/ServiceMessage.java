package eu.welvador.api.services;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Service message entity that contains all required info for
 * API messages.
 */
class ServiceMessage {
    /**
     * Service message category.
     */
    public enum Category {
        /**
         * serialize writes the upper-case enum name; fromString matches any letter case.
         */
        REQUEST,
        RESPONSE,
        ERROR,
        EVENT;

        public static Category fromString(String cat) {
            for (Category category : Category.values()) {
                if (category.toString().equalsIgnoreCase(cat)) {
                    return category;
                }
            }
            throw new IllegalArgumentException("Unknown category: " + cat);
        }
    }

    /**
     * Service message metadata headers.
     */
    public interface Header {
        /** Optional metadata header to identify request/response pair. */
        String TAG = "tag";
    }

    private final Category category;
    private final String type;
    /**
     * Insertion-ordered so headers serialize in the order they were added.
     */
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();
    private final String content;

    /**
     * Constructs service message with specific category, type, content and metadata.
     *
     * @param category a message category.
     * @param type a message type.
     * @param content a message content.
     * @param metadata a message metadata.
     */
    private ServiceMessage(
            Category category,
            String type,
            String content,
            Map<String, String> metadata) {

        if (category == null) {
            throw new IllegalArgumentException("Message category cannot be empty");
        }
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException("Message type cannot be empty");
        }
        this.category = category;
        this.type = type;
        if (metadata != null) {
            // Entries are copied, so later changes to the caller's map don't affect this message.
            this.metadata.putAll(metadata);
        }
        // Content is never null after construction; dump relies on this for trim.
        this.content = content == null ? "" : content;
    }

    /**
     * Creates service message with specific type and content.
     *
     * @param category a service message category.
     * @param type a service message type.
     * @param content a service message content.
     */
    public static ServiceMessage create(Category category, String type, String content) {
        return new ServiceMessage(category, type, content, null);
    }

    /**
     * Creates service message with specific type, content and metadata.
     *
     * @param category a service message category.
     * @param type a service message type.
     * @param content a service message content.
     * @param metadata a service message metadata.
     */
    public static ServiceMessage create(Category category, String type, String content, Map<String, String> metadata) {
        return new ServiceMessage(category, type, content, metadata);
    }

    /**
     * Creates service message request with specific type and content.
     *
     * @param type a service message type.
     * @param content a service message content.
     */
    public static ServiceMessage createRequest(String type, String content) {
        return createRequest(type, content, null);
    }

    /**
     * Creates service message request with specific type, content and metadata.
     *
     * @param type a service message type.
     * @param content a service message content.
     * @param metadata a service message metadata.
     */
    public static ServiceMessage createRequest(String type, String content, Map<String, String> metadata) {
        return new ServiceMessage(Category.REQUEST, type, content, metadata);
    }

    /**
     * Creates service message response with specific type and content.
     *
     * @param type a service message type.
     * @param content a service message content.
     */
    public static ServiceMessage createResponse(String type, String content) {
        return createResponse(type, content, null);
    }

    /**
     * Creates service message response with specific type, content and metadata.
     *
     * @param type a service message type.
     * @param content a service message content.
     * @param metadata a service message metadata.
     */
    public static ServiceMessage createResponse(String type, String content, Map<String, String> metadata) {
        return new ServiceMessage(Category.RESPONSE, type, content, metadata);
    }

    /**
     * Creates service message error with specific type and content.
     *
     * @param type a service message type.
     * @param content a service message content.
     */
    public static ServiceMessage createError(String type, String content) {
        return createError(type, content, null);
    }

    /**
     * Creates service message error with specific type, content and metadata.
     *
     * @param type a service message type.
     * @param content a service message content.
     * @param metadata a service message metadata.
     */
    public static ServiceMessage createError(String type, String content, Map<String, String> metadata) {
        return new ServiceMessage(Category.ERROR, type, content, metadata);
    }

    /**
     * Serializes service message into string value.
     *
     * @return serialized service message.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        // Wire layout: a first line "CATEGORY type", then one "name:value" line per header, a
        // blank line, then the content verbatim. Example: "REQUEST login\ntag:7\n\n{\"a\":1}".
        sb.append(category).append(' ').append(type).append('\n');
        for (Map.Entry<String, String> header : metadata.entrySet()) {
            // A header mapped to null counts as absent and is not written.
            if (header.getValue() == null) {
                continue;
            }
            // Newlines inside values are written as backslash-n so each header stays on one line.
            // Names are written as given.
            sb.append(header.getKey()).append(':').append(header.getValue().replaceAll("\\n", "\\\\n")).append('\n');
        }
        sb.append('\n');
        if (content != null) {
            sb.append(content);
        }
        return sb.toString();
    }

    /**
     * Deserializes service message from string value.
     *
     * @param text string value of serialized service message.
     * @return deserialized service message.
     * @throws IOException if deserialization failured.
     */
    public static ServiceMessage deserialize(String text) throws IOException {
        try {
            String token = null;
            // Space, newline and colon are returned as tokens, so the parser can check each
            // separator itself.
            StringTokenizer st = new StringTokenizer(text, " \n:", true);
            if (!st.hasMoreTokens()) {
                throw new IOException("Message must contain category");
            }
            Category category = Category.fromString(st.nextToken());
            // Any number of spaces may separate category and type.
            do {
                token = st.nextToken();
            } while (" ".equals(token));
            if ("\n".equals(token)) {
                throw new IOException("Message type cannot be empty");
            }
            String name = token;
            // Nothing but a newline may follow the type, so "REQUEST a b" fails here.
            if (!"\n".equals(st.nextToken())) {
                throw new IOException("Message type must be followed by '\\n'");
            }
            Map<String, String> headers = new LinkedHashMap<String, String>();
            while (true) {
                // Names the delimiters again: an empty header value leaves them as newline alone.
                token = st.nextToken(" \n:");
                // An empty line ends the headers. A message with no content still needs it;
                // otherwise nextToken runs out and the catch reports an error.
                if ("\n".equals(token)) {
                    String content = "";
                    if (st.hasMoreTokens()) {
                        // An empty delimiter set returns everything left, including any newlines
                        // and colons in the body.
                        content = st.nextToken("");
                    }
                    return new ServiceMessage(category, name, content, headers);
                }
                String metadataName = token;
                if (!":".equals(st.nextToken())) {
                    throw new IOException("Message metadata name must be followed by ':'");
                }
                // Switching the delimiters to just newline takes the rest of the line as the
                // value, colons and spaces included.
                String metadataValue = st.nextToken("\n");
                // An empty value leaves only the newline that ends it; otherwise the original
                // delimiters are restored for the next header name.
                if ("\n".equals(metadataValue)) {
                    metadataValue = "";
                } else if (!"\n".equals(st.nextToken(" \n:"))) {
                    throw new IOException("Message metadata value must be followed by '\\n'");
                }
                // Reverses the escaping applied by serialize.
                headers.put(metadataName, metadataValue.replaceAll("\\\\n", "\n"));
            }
        } catch (Exception e) {
            // Any failure surfaces as IOException, including running out of tokens or an unknown
            // category.
            throw new IOException("Message deserialization error", e);
        }
    }

    /**
     * Gets category of service message.
     *
     * @return category of service message.
     */
    public Category getCategory() {
        return category;
    }

    /**
     * Gets type of service message.
     *
     * @return type of service message.
     */
    public String getType() {
        return type;
    }

    /**
     * Gets metadata of service message. Use the return to lookup metadata header
     * by name, but the return must not be cast into a different type.
     *
     * @return metadata of service message.
     */
    public Map<String, String> getMetadata() {
        // Read-only view that reflects this message's own map.
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * Gets specific metadata header by name.
     *
     * @param name a name of service message metadata header.
     * @return metadata header.
     */
    public String getHeader(String name) {
        return metadata.get(name);
    }

    /**
     * Returns {@code true} if specific metadata header was set.
     *
     * @param name a name of service message metadata header.
     * @return {@code true} if specific metadata header was set.
     */
    public boolean hasHeader(String name) {
        // A header mapped to null counts as absent.
        return metadata.get(name) != null;
    }

    /**
     * Returns {@code true} if service message contains tag.
     *
     * @return {@code true} if service message contains tag.
     */
    public boolean hasTag() {
        return hasHeader(Header.TAG);
    }

    /**
     * Gets service message tag.
     *
     * @return service message tag.
     */
    public String getTag() {
        // Null when no tag header is present.
        return metadata.get(Header.TAG);
    }

    /**
     * Gets service message content.
     *
     * @return service message content.
     */
    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return dump();
    }

    private String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(category.toString()).append(" ").append(type);
        sb.append("] metadata=[");
        boolean first = true;
        for (String key : metadata.keySet()) {
            if (!first) {
                sb.append(" | ");
            }
            first = false;
            sb.append(key);
            String value = metadata.get(key);
            // Values under these keys, matched ignoring case, are printed as '***' and never in
            // clear.
            boolean isSecureKey = key.equalsIgnoreCase("api_client_key") ||
                key.equalsIgnoreCase("password") ||
                key.equalsIgnoreCase("new_password") ||
                key.equalsIgnoreCase("current_password") ||
                key.equalsIgnoreCase("service_password") ||
                key.equalsIgnoreCase("auth_ticket");
            // Null or empty values print as '' whether or not the key is masked.
            if (value != null && !value.isEmpty()) {
                if (isSecureKey) {
                    sb.append(":'***'");
                } else {
                    sb.append(":'").append(value).append("'");
                }
            } else {
                sb.append("''");
            }
        }
        sb.append("] content=[");
        // Trimmed for display only; getContent returns the content unchanged.
        sb.append(content.trim());
        sb.append("]");
        return sb.toString();
    }

}
