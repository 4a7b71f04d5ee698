/*
 * Fills the inherited settings from a JSON document with a "connection" section and an "auth"
 * section, read from a UTF-8 file, a path or a caller's Reader. Optional connection settings fall
 * back to defaults that differ from the base class, while login and password are required. Any
 * read or lookup failure is rethrown as a ConfigurationException.
 */
package eu.welvador.api.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Provides configuration of the API client by JSON file.
 *
 * @see Configuration
 */
public class JsonConfiguration extends Configuration {

    public JsonConfiguration(File configFile) throws ConfigurationException {
        try {
            InputStreamReader sr = new InputStreamReader(new FileInputStream(configFile), "utf-8");
            try {
                readConfig(sr);
            } finally {
                // Closes the file stream even when parsing fails; the Reader constructor leaves
                // closing to its caller.
                sr.close();
            }
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    public JsonConfiguration(String configFile) throws ConfigurationException {
        this(new File(configFile));
    }

    public JsonConfiguration(Reader configReader) throws ConfigurationException {
        readConfig(configReader);
    }

    private void readConfig(Reader configReader) throws ConfigurationException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode json = mapper.readTree(configReader);
            serverURL = getStringParamValue(json, "connection", "server_url", false, "wss://api.gameservice.example/game");
            connectionTimeout = getIntParamValue(json, "connection", "connection_timeout", false, 15000);
            requestTimeout = getIntParamValue(json, "connection", "request_timeout", false, 10000);
            // Any nonzero integer turns the certificate check off; a missing value gives 0, so the
            // check stays on.
            skipCertificateCheck = getIntParamValue(json, "connection", "no_check_certificate", false, 0) != 0;
            clientLogin = getStringParamValue(json, "auth", "login", true, "");
            clientPassword = getStringParamValue(json, "auth", "password", true, "");
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    private String getStringParamValue(JsonNode json, String section, String paramName, boolean required, String defaultValue) throws ConfigurationException {
        JsonNode jsonSection = getValidatedSectionAndParam(json, section, paramName, required);
        JsonNode param = jsonSection != null ? jsonSection.get(paramName) : null;
        // asText turns any present node into text, so a number such as 443 yields "443".
        return param != null ? param.asText() : defaultValue;
    }

    private int getIntParamValue(JsonNode json, String section, String paramName, boolean required, int defaultValue) throws ConfigurationException {
        JsonNode jsonSection = getValidatedSectionAndParam(json, section, paramName, required);
        JsonNode param = jsonSection != null ? jsonSection.get(paramName) : null;
        // A present value that cannot be read as an int, such as "abc", also yields the default.
        return param != null ? param.asInt(defaultValue) : defaultValue;
    }

    private JsonNode getValidatedSectionAndParam(JsonNode json, String section, String paramName, boolean required) throws ConfigurationException {
        JsonNode jsonSection = json.get(section);
        // Optional params return a missing section as null, and both value getters then fall back
        // to the default. For required ones the section check runs first, so jsonSection is
        // non-null when has() is called.
        if(required && jsonSection == null) {
            throw new ConfigurationException("Configuration section '" + section + "' not found");
        }
        if(required && !jsonSection.has(paramName)) {
            throw new ConfigurationException("Required configuration param '" + section + "." + paramName + "' not found");
        }
        return jsonSection;
    }
}
