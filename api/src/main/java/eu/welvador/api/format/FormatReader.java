/*
 * Declares a pull-style reader over nested objects, lists, named fields and scalar values: the is*
 * methods query the current token, while the begin/end, readField, read* and readAny methods
 * consume it.
 */
package eu.welvador.api.format;

public interface FormatReader {
    boolean isBeginObject() throws Exception;
    boolean isEndObject() throws Exception;
    boolean isBeginList() throws Exception;
    boolean isEndList() throws Exception;

    boolean isField() throws Exception;
    boolean isValue() throws Exception;
    boolean isNull() throws Exception;

    boolean isEOF() throws Exception;
    boolean hasNext() throws Exception;

    void beginObject() throws Exception;
    void endObject() throws Exception;

    void beginList() throws Exception;
    void endList() throws Exception;

    String readField() throws Exception;

    String readString() throws Exception;
    int readInt() throws Exception;
    long readLong() throws Exception;
    double readDouble() throws Exception;
    boolean readBoolean() throws Exception;

    void readAny() throws Exception;
}
