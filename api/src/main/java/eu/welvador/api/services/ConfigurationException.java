package eu.welvador.api.services;

/**
 * Stands for a configuration that can't be read or lacks a required value.
 */
public class ConfigurationException extends APIException {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super("Configuration error: " + cause.getMessage(), cause);
    }
}
