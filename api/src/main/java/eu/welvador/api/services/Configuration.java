/*
 * Holds the client's connection and login settings with built-in defaults, which subclasses
 * overwrite through the protected fields while the getters expose them.
 */
package eu.welvador.api.services;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Provides configuration of the API client.
 */
public abstract class Configuration {
    /** Server connection URL */
    protected String serverURL = "";
    protected int connectionTimeout = 10000;
    protected int requestTimeout = 5000;

    /** API client login and password */
    protected String clientLogin = "";
    protected String clientPassword = "";

    protected boolean skipCertificateCheck = false;

    public URI getServerURI() throws ConfigurationException {
        try {
            // The URL is parsed on every call, so a malformed value is only reported here, wrapped
            // as a ConfigurationException.
            return new URI(serverURL);
        } catch (URISyntaxException e) {
            throw new ConfigurationException(e);
        }
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public String getClientLogin() {
        return clientLogin;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public boolean isSkipCertificateCheck() {
        return skipCertificateCheck;
    }
}
