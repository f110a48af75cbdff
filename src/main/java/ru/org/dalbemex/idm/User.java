package ru.org.dalbemex.idm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.ISAccountLockout;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.org.dalbemex.crypt.Hash;

/**
 * An identity of the data store.
 */
public class User {
    static final ObjectMapper mapper = new ObjectMapper();
    final AMIdentity identity;

    public User(AMIdentity identity) {
        this.identity = identity;
    }

    /**
     * A token id fit for logs: the start of its SHA-256.
     */
    public static String debugToken(SSOToken token) {
        return token == null ? null : Hash.get(token.getTokenID().toString().getBytes(), "SHA-256").substring(0, 16);
    }

    /**
     * Stores value in attribute: text as it is, maps and lists as JSON.
     */
    public void save(String attribute, Object value) throws IdRepoException, SSOException, IOException {
        String text = value instanceof Map || value instanceof Collection ? mapper.writeValueAsString(value) : String.valueOf(value);
        identity.setAttributes(Collections.singletonMap(attribute, Collections.singleton(text)));
        identity.store();
    }

    public String getAttr(String attribute) throws IdRepoException, SSOException {
        Set<String> values = identity.getAttribute(attribute);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    /**
     * Whether OpenAM's account lockout (its invalid attempts data kept on the identity) holds it now.
     */
    public boolean isTemporaryLocked() {
        ISAccountLockout lockout = new ISAccountLockout(true, 0, 0, null, 0, null, null, 0, 1, "sunAMAuthInvalidAttemptsData", null);
        lockout.setStoreInvalidAttemptsInDS(true);
        return lockout.isLockedOut(lockout.getAcInfo(identity.getUniversalId(), identity));
    }
}
