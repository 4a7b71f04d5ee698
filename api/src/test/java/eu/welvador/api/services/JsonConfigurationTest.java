/*
 * Checks the two sections that JsonConfiguration reads, from a file path or from a Reader.
 * "connection" holds the server URL, both timeouts and the certificate-check flag, and each of
 * these has a default when missing. "auth", with its login and password, is required.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsBothSectionsFromFile() throws Exception {
        File file = folder.newFile("config.json");
        // no_check_certificate is written as the number 1, and isSkipCertificateCheck reads it as
        // true, so the flag is numeric rather than a JSON boolean.
        Files.write(file.toPath(), ("{\"connection\": {\"server_url\": \"ws://localhost:8710/game\","
                + " \"connection_timeout\": 3000, \"request_timeout\": 2000, \"no_check_certificate\": 1},"
                + " \"auth\": {\"login\": \"game\", \"password\": \"secret\"}}").getBytes(StandardCharsets.UTF_8));

        Configuration config = new JsonConfiguration(file.getPath());

        assertEquals(new URI("ws://localhost:8710/game"), config.getServerURI());
        assertEquals(3000, config.getConnectionTimeout());
        assertEquals(2000, config.getRequestTimeout());
        assertTrue(config.isSkipCertificateCheck());
        assertEquals("game", config.getClientLogin());
        assertEquals("secret", config.getClientPassword());
    }

    @Test
    public void connectionSectionDefaults() throws Exception {
        // Only the auth section is given, so every connection value asserted below comes from the
        // defaults, for example 15000 ms to connect and 10000 ms per request.
        Configuration config = new JsonConfiguration(new StringReader("{\"auth\": {\"login\": \"game\", \"password\": \"secret\"}}"));

        assertEquals(new URI("wss://api.gameservice.example/game"), config.getServerURI());
        assertEquals(15000, config.getConnectionTimeout());
        assertEquals(10000, config.getRequestTimeout());
        assertFalse(config.isSkipCertificateCheck());
    }

    @Test
    public void authSectionAndPasswordAreRequired() {
        // The first case lacks the auth section and the second has a login but no password; each
        // must fail with ConfigurationException while the object is being constructed.
        for (String json : new String[] {"{\"connection\": {}}", "{\"auth\": {\"login\": \"game\"}}"}) {
            try {
                new JsonConfiguration(new StringReader(json));
                fail("ConfigurationException expected for " + json);
            } catch (ConfigurationException e) {
                // expected
            }
        }
    }
}
