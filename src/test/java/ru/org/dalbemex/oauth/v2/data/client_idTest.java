/*
 * Checks that client_id splits "user@realm" into user, realm and audience, and that malformed ids
 * throw invalid_client with a fixed description.
 */
package ru.org.dalbemex.oauth.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import ru.org.dalbemex.auth.modules.exception.token.invalid_client;

public class client_idTest {
    @Test
    public void namesTheApplicationAndItsRealm() throws Exception {
        client_id client = new client_id("my-app_1.v2@clients.example");
        assertEquals("my-app_1.v2", client.getUser());
        assertEquals("clients.example", client.getRealm());
        assertEquals("my-app_1.v2@clients.example", client.getAud());
    }

    @Test
    public void refusesAnythingElse() throws Exception {
        // The cases are two @ signs, a space in the user part, a slash in the realm part, and an
        // empty user part.
        for (String id : new String[] {"app@clients@other", "app name@clients", "app@cli/ents", "@clients"}) {
            try {
                new client_id(id);
                fail(id);
            } catch (invalid_client expected) {
                // Every refusal carries the same description, whatever the cause.
                assertEquals("Invalid client_id or client_secret: client_id is invalid", expected.description);
            }
        }
    }
}
