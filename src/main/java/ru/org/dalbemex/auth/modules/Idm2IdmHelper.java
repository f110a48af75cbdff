/*
 * Keeps both sides of a master–slave account link. getSlaves and removeManager read and edit the
 * master's multivalued attribute of slave universal ids. getReferences finds the other side, the
 * users whose manager names the master, by searching the master's realm with an admin token.
 * removeManager edits only the master's list and leaves the slaves' manager values as they are.
 */
package ru.org.dalbemex.auth.modules;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdSearchOpModifier;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;

import java.security.AccessController;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Linked accounts: a master lists the universal ids of its slaves in the attribute named by the
 * setting ru.org.dalbemex.auth.modules.Idm2IdmHelper.attribute; a slave names its master in manager.
 */
public class Idm2IdmHelper {
    /**
     * Read once at class load; when the setting is unset, the list is kept in seeAlso.
     */
    static final String attribute = SystemProperties.get(Idm2IdmHelper.class.getName().concat(".attribute"), "seeAlso");

    /**
     * Returns a fresh mutable copy, so callers may edit it without touching the identity; a null
     * master or a missing attribute gives an empty set, never null.
     */
    public static Set<String> getSlaves(AMIdentity master) throws IdRepoException, SSOException {
        Set<String> res = master == null ? null : master.getAttribute(attribute);
        return res == null ? new HashSet<String>() : new HashSet<String>(res);
    }

    /**
     * Rewrites and stores the master only when slave was in its list; a null master or an id not
     * listed leaves the store untouched.
     */
    public static void removeManager(AMIdentity master, String slave) throws IdRepoException, SSOException {
        Set<String> slaves = getSlaves(master);
        if (slaves.remove(slave)) {
            master.setAttributes(Collections.singletonMap(attribute, slaves));
            master.store();
        }
    }

    /**
     * Searches users of the master's realm whose manager equals the master's universal id, without
     * returning attributes. The admin token means the caller's own session plays no part. Store
     * and token errors come back wrapped in an unchecked exception.
     */
    public static Set<AMIdentity> getReferences(AMIdentity master) {
        Map<String, Set<String>> where = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
        where.put("manager", Collections.singleton(master.getUniversalId()));
        IdSearchControl sc = new IdSearchControl();
        sc.setSearchModifiers(IdSearchOpModifier.AND, where);
        sc.setAllReturnAttributes(false);
        try {
            SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
            return new AMIdentityRepository(atoken, master.getRealm()).searchIdentities(IdType.USER, "*", sc).getSearchResults();
        } catch (IdRepoException | SSOException e) {
            throw new RuntimeException(e);
        }
    }
}
