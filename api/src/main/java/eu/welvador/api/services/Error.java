package eu.welvador.api.services;

/**
 * Base interface for deserializing errors from error service messages.
 *
 * @see Serializable
 */
public interface Error extends Response {
}
