/*
 * Loads the sign-in history kept on an identity: get reads the attribute's JSON into a list of
 * Session snapshots. An identity without the attribute gets a new empty history instead of null.
 */
package ru.org.dalbemex.auth.modules.adaptive.persistence;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The sign-ins stored on an identity, as JSON in the attribute named by the setting
 * ru.org.dalbemex.auth.modules.adaptive.persistence.SessionHistory.attribute.
 */
public class SessionHistory {
    static final String attribute = SystemProperties.get(SessionHistory.class.getName().concat(".attribute"), "sessionHistory");
    /**
     * Unknown JSON fields are ignored, so a stored record with fields these classes lack still
     * reads.
     */
    static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<Session> success = new ArrayList<Session>();

    public static SessionHistory get(AMIdentity identity) throws IdRepoException, SSOException, IOException {
        Set<String> values = identity.getAttribute(attribute);
        if (values == null || values.isEmpty()) return new SessionHistory();
        // Only the first value is read; when there are several, the set's iteration order decides
        // which one. Malformed JSON surfaces as IOException.
        return mapper.readValue(values.iterator().next(), SessionHistory.class);
    }
}
