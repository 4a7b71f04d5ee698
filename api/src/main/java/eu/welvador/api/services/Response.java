package eu.welvador.api.services;

/**
 * Base interface for deserializing responses from service messages.
 * All responses should implement this interface to be able to deserialize
 * correctly.
 *
 * @see Serializable
 */
public interface Response extends Serializable {
}
