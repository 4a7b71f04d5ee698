package eu.welvador.api.services;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;

/**
 * Base interface for serializing and deserializing requests, responses, errors and events.
 * All serializable objects should implement this interface to be able to serialize
 * into first parameter of service message. Tags and metadata should be serialized into
 * "metadata" of service message, manually.
 *
 * @see Request
 * @see Response
 * @see Error
 */
public interface Serializable {
    /**
     * Serializes an object using format writer.
     *
     * @param writer a format writer.
     * @throws Exception if errors occurred during writing.
     */
    void serialize(FormatWriter writer) throws Exception;

    /**
     * Deserializes an object using format reader.
     *
     * @param reader a format reader.
     * @throws Exception if errors occurred during reading.
     */
    void deserialize(FormatReader reader) throws Exception;
}
