package eu.welvador.api.services;

/**
 * Base interface for serializing request in service messages.
 * All requests should implement this interface to be able to serialize
 * correctly.
 *
 * @see Serializable
 */
public interface Request extends Serializable {
}
