/*
 * Checks Repository, which maps type ids to classes in both directions. create builds an instance
 * for a registered id, and identify gives the id of a class, or the supplied default when the
 * class is not registered.
 */
package eu.welvador.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RepositoryTest {

    @Test(expected = RuntimeException.class)
    public void createOfUnknownIdFails() {
        // Nothing is registered, so create has no class for the id and is expected to throw an
        // unchecked exception.
        new Repository<Request>().create("nothing_request");
    }

    @Test
    public void identifyFallsBackToDefaultAndCreateUsesRegisteredClass() {
        Repository<Error> errors = new Repository<Error>();
        assertEquals("unknown", errors.identify(UnknownProtocolException.class, "unknown"));

        errors.register("unknown_protocol", UnknownProtocolException.class);
        assertEquals("unknown_protocol", errors.identify(UnknownProtocolException.class, "unknown"));
        assertTrue(errors.create("unknown_protocol") instanceof UnknownProtocolException);
    }
}
