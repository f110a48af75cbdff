/*
 * Represents an OAuth2 refresh token stored as a USER identity in the identity repository. The
 * identity is named token%aud and holds the owner's universal id in manager, a serialized
 * Permission in a configurable attribute, and a random userPassword. One constructor mints a new
 * token; the other constructors and the get_refresh_token overloads find an existing token by name
 * and check it for permission data, an existing owner, age and lock state. A presented
 * token:password is verified either directly against the repository or by running the realm's
 * authentication chain. destroy deletes the identity and the owner's sessions tied to it, then
 * always throws invalid_grant, so any check that calls it aborts the request.
 */
package ru.org.dalbemex.oauth.v2.data;

import com.iplanet.am.sdk.AMHashMap;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.dpro.session.Session;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.service.AuthD;
import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.authentication.spi.InvalidPasswordException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdSearchOpModifier;
import com.sun.identity.idm.IdSearchResults;
import com.sun.identity.idm.IdType;
import com.sun.identity.idm.IdUtils;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.shared.datastruct.ValueNotFoundException;

import java.io.IOException;
import java.security.AccessController;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.forgerock.guice.core.InjectorHolder;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.core.realms.RealmLookup;
import org.forgerock.openam.cts.exceptions.CoreTokenException;
import org.forgerock.openam.session.service.access.persistence.SessionPersistenceStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.auth.modules.OAuth2Token;
import ru.org.dalbemex.auth.modules.exception.invalid_request;
import ru.org.dalbemex.auth.modules.exception.token.invalid_client;
import ru.org.dalbemex.auth.modules.exception.token.invalid_grant;
import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.oauth.v2.ext.OAuth2Extension;
import ru.org.dalbemex.oauth.v2.ext.OAuth2ExtensionHolder;

public class refresh_token {

    /**
     * Hashing and equality both use the identity name (token%aud), so two instances loaded for the
     * same stored token are interchangeable in sets and maps.
     */
    @Override
    public int hashCode() {
        return getUID().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof refresh_token && getUID().equals(((refresh_token)obj).getUID());
    }

    public static Logger logger = LoggerFactory.getLogger(refresh_token.class);

    /**
     * Supplies the repository realm and the options map; it stays null when built through the
     * uid-only constructors, which switches repository lookup and permission-attribute naming to
     * their defaults.
     */
    OAuth2Token loginModule;
    AMIdentity identity;

    /**
     * One shared generator produces both the 128-character token and the 64-character password.
     */
    static final SecureRandom random = new SecureRandom();
    /**
     * Plain token part as handed to the client, without the %aud suffix.
     */
    private String token = null;
    private String password = null;
    /**
     * Loaded lazily from the identity by getPermission when not passed to the constructor.
     */
    Permission permission;

    public refresh_token(OAuth2Token loginModule, Permission permission) {
        this.loginModule=loginModule;
        this.permission=permission;
        // The same property decides in toClient whether the password goes out with the token.
        // Stored here, it lets get_refresh_token_with_password demand the password even if the
        // property changes afterwards.
        permission.p=SystemProperties.getAsBoolean("ru.org.dalbemex.oauth.v2.data.refresh_token.password", true);

        // 128 alphanumeric characters, lowercased, so the token part always matches the format
        // check in get_refresh_token.
        token    = RandomStringUtils.random(128, 0, 0, true, true, null, random).toLowerCase();

        AMHashMap userAttributes = new AMHashMap(5);
        userAttributes.put("cn",   new HashSet<String>(Arrays.asList(token)));
        // The identity name and uid append %aud, so the same token string looked up with a
        // different client_id finds no identity.
        userAttributes.put("uid",  new HashSet<String>(Arrays.asList(token.concat("%").concat(permission.aud))));
        // Lets getTokens find all refresh tokens of one owner by searching on manager.
        userAttributes.put("manager",  new HashSet<String>(Arrays.asList(permission.getIdentity().getUniversalId()))); //for search
        // The permission is serialized into the attribute named by the module option, defaulting
        // to p; getPermissionField must resolve to the same name for it to be read back.
        userAttributes.put(
                CollectionHelper.getMapAttr(loginModule.options, "ru.org.dalbemex.auth.modules.OAuth2Token.attribute", "p"),
                new HashSet<String>(Arrays.asList(permission.toString())));

        // Mixed-case alphanumeric secret that toClient may append after a colon.
        password = RandomStringUtils.random(64, 0, 0, true, true, null, random);
        userAttributes.put("userPassword", new HashSet<String>(Arrays.asList(password)));

        try {
            // Any repository failure here, for example a name clash, surfaces as an unchecked
            // RuntimeException rather than an OAuth error.
            identity = loginModule.getAMIdentityRepository(loginModule.getRequestOrg()).createIdentity(
                    IdType.USER, token.concat("%").concat(permission.aud), userAttributes);
            logger.info("create {} for {}", identity.getUniversalId(), permission.sub());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces userPassword with a fresh random value and stores it, so a later toClient returns
     * the new token:password pair.
     */
    public void updatePassword() {
        password = RandomStringUtils.random(64, 0, 0, true, true, null, random);
        AMHashMap userAttributes = new AMHashMap(1);
        userAttributes.put("userPassword", new HashSet<String>(Arrays.asList(password)));

        try {
            identity.setAttributes(userAttributes);
            identity.store();
            logger.info("update password {} for {}", identity.getUniversalId(), permission.sub());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lookup path: parses the client-supplied string and loads and validates the stored token for
     * the given client_id.
     */
    public refresh_token(OAuth2Token loginModule, String refresh_token, String client_id)
            throws AuthLoginException
    {
        this.loginModule=loginModule;

        get_refresh_token(loginModule, refresh_token, client_id);
    }

    /**
     * Accepts "token" or "token:password", where both parts are alphanumeric; for example
     * "abc123:XyZ9" gives token abc123 and password XyZ9, and identity name abc123%client_id.
     */
    public void get_refresh_token(OAuth2Token loginModule, String refresh_token, String client_id)
            throws AuthLoginException
    {
        if (StringUtils.isBlank(refresh_token))
            throw new invalid_request(loginModule, "refresh_token missing");

        // Blank input and input with extra colons or other characters are both rejected with
        // invalid_request before any repository access.
        if (!refresh_token.matches("^[a-zA-Z0-9]+(:[a-zA-Z0-9]+){0,1}$"))
            throw new invalid_request(loginModule, "refresh_token invalid format");
        String[] uid2pass = refresh_token.split(":");
        token = uid2pass[0];
        password = uid2pass.length>1 ? uid2pass[1] : null;

            get_refresh_token_with_password(
                    loginModule,
                    uid2pass[0].concat("%").concat(client_id),
                    uid2pass.length>1 ? uid2pass[1] : null
            );


    }

    /**
     * Loads and validates the token by uid first, so a revoked, expired or locked token fails
     * before any password check.
     */
    private void get_refresh_token_with_password(OAuth2Token loginModule, String uid, String password)
            throws AuthLoginException
    {
        // Runs with checkLock true, so suspended tokens and owners are rejected here.
        get_refresh_token(uid);

        // Stays false when no password is given; the final check then decides whether a missing
        // password is acceptable.
        Boolean token_auth = false;

        if (!StringUtils.isBlank(password)) {
            try {
                boolean auth_internal = false;
                final AuthContextLocal authContext;
                final String realmName;
                try {
                    realmName = loginModule.getRequestOrg();
                    RealmLookup realmLookup = InjectorHolder.getInstance(RealmLookup.class);
                    Realm realm = realmLookup.lookup(realmName);
                    // When the realm's configured chain is oauth2token, the chain is not run and
                    // the password is checked through the repository's authenticate instead.
                    if (!"oauth2token".equals(AuthD.getAuth().getOrgConfiguredAuthenticationChain(realm.asDN())))
                        authContext = AuthUtils.getAuthContext(realm.asDN());
                    else {
                        auth_internal = true;
                        authContext = null;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (auth_internal) {
                    Callback[] callbacks = new Callback[]{new NameCallback("login"), new PasswordCallback("password", false)};
                    ((NameCallback)callbacks[0]).setName(uid);
                    ((PasswordCallback)callbacks[1]).setPassword(password.toCharArray());
                    // Checks the name and password callbacks directly against the repository, with
                    // no authentication chain or session involved.
                    token_auth = getAMIdentityRepository().authenticate(IdType.USER, callbacks);
                }
                else {
                    // The wrapper reports the noSession attribute as "true" and returns the realm
                    // name as server name, falling back to the real server name when the realm
                    // name is null.
                    authContext.getLoginState().setHttpServletRequest(new HttpServletRequestWrapper(loginModule.getHttpServletRequest()) {
                        @Override
                        public Object getAttribute(String name) {
                            if ("org.forgerock.openam.auth.noSession".equals(name))return "true";
                            return super.getAttribute(name);
                        }
                        @Override
                        public String getServerName() {
                            return realmName==null?super.getServerName():realmName;
                        }
                    });
                    authContext.login();

                    // Each round either answers a name/password prompt and stops, or submits other
                    // prompts unchanged and continues; rounds 0 to 10 are allowed, and an eleventh
                    // extra round throws invalid_grant.
                    for (int authAttempts = 0; authContext.getStatus() == AuthContext.Status.IN_PROGRESS && authContext.hasMoreRequirements(); authAttempts++) {
                        if (authAttempts > 10) {
                            logger.error("login: auth attempts exceeded");
                            throw new invalid_grant(loginModule, "refresh_token auth loop config");
                        }
                        Callback[] callbacks = authContext.getRequirements(false);
                        // Requirements that do not start with a name callback followed by a
                        // password callback are passed back as received.
                        if (callbacks.length < 2 ||
                                !(callbacks[0] instanceof NameCallback) ||
                                !(callbacks[1] instanceof PasswordCallback)) {
                            authContext.submitRequirements(callbacks);
                            continue;
                        }
                        ((NameCallback)callbacks[0]).setName(uid);
                        ((PasswordCallback)callbacks[1]).setPassword(password.toCharArray());
                        // Sets this session property before submitting the credentials.
                        authContext.getLoginState().getSession().putProperty("am.protected.sfo.disable", "1");
                        authContext.submitRequirements(callbacks);
                        break;
                    }
                    if (authContext.getStatus() == AuthContext.Status.SUCCESS) {
                        token_auth = true;
                        // A successful login that created an SSO token is logged out on a
                        // low-priority background thread, so the request does not wait for logout,
                        // and a logout failure is only logged.
                        if (authContext.getSSOToken()!=null)
                            new Thread() {
                                @Override
                                public void run() {
                                    setPriority(Thread.MIN_PRIORITY);
                                    try {
                                        authContext.logout();
                                    } catch (AuthLoginException e) {
                                        logger.warn("authContext.logout()", e);
                                    }
                                }
                            }.start();
                    }
                    else if (
                            authContext.getStatus() == AuthContext.Status.FAILED &&
                                    authContext.getLoginException()!=null &&
                                    authContext.getLoginException() instanceof InvalidPasswordException &&
                                    CollectionHelper.getBooleanMapAttr(loginModule.options,
                                            "ru.org.dalbemex.auth.modules.OAuth2Token.refresh_token.temporarylock.destroy",
                                            false
                                    )
                            )
                    {
                        // Reached only when the module option to destroy on temporary lock is
                        // enabled and the chain failed with InvalidPasswordException. destroy
                        // throws invalid_grant, which the catch below rethrows unchanged; if the
                        // token is not locked, identity is just cleared.
                        if (identity!=null && identity.isExists() && isTemporaryLocked(identity)) {
                            logger.info("destroy refresh token {} by temporary lock: {}", uid, getPermission().getIdentity().getUniversalId());
                            destroy(authContext.getLoginState().getHttpServletRequest());
                        }
                        identity=null;
                    }

                }

            } catch (invalid_grant ig) {
                // Keeps the specific invalid_grant message, such as the loop limit or revocation;
                // every other failure becomes a generic invalid_grant.
                throw ig;
            } catch (Exception e) {
                throw new invalid_grant(loginModule, "refresh_token authentification invalid");
            }
        }
        // p was fixed when the token was minted, so a token issued while passwords were required
        // keeps requiring one; a wrong password also ends here.
        if (!token_auth && getPermission().p)
            throw new invalid_grant(loginModule, "refresh_token password required");
    }

    /**
     * Uid-only constructors leave loginModule null, so the admin /oauth repository is used and the
     * module-option expiry check is skipped.
     */
    public refresh_token(String uid) throws AuthLoginException {
        get_refresh_token(uid, true);
    }

    public refresh_token(String uid, boolean checkLock) throws AuthLoginException {
        get_refresh_token(uid, checkLock);
    }
    public void get_refresh_token(String uid) throws AuthLoginException {
        get_refresh_token(uid, true);
    }
    /**
     * Each failed check below either throws invalid_grant directly or calls destroy, which deletes
     * the token and then throws.
     */
    public void get_refresh_token(String uid, boolean checkLock) throws AuthLoginException {

        IdSearchControl sc = new IdSearchControl();
        sc.setAllReturnAttributes(false);
        // A limit of two is enough to tell no match, exactly one match and an ambiguous match
        // apart.
        sc.setMaxResults(2);
        IdSearchResults res ;
        try {
            res = getAMIdentityRepository().searchIdentities(IdType.USER, uid, sc);
        } catch (SSOException | IdRepoException e) {
            throw new RuntimeException(e);
        }
        if (res.getSearchResults().size()==0) {
            logger.warn("token not found {}", uid);
            throw new invalid_grant(loginModule, "refresh_token revoked");
        }
        if (res.getSearchResults().size()>1) {
            logger.warn("multiply token found {}", uid);
            throw new invalid_grant(loginModule, "refresh_token revoked: multiply account");
        }
        identity=(AMIdentity) res.getSearchResults().iterator().next();

        // An empty permission attribute makes getPermission return null, and the token is deleted.
        if (getPermission()==null) {
            logger.info("destroy refresh token {} by empty permission data", identity.getUniversalId());
            destroy(null);
        }

        try {
            // Repository errors while checking the owner are swallowed, so the token survives when
            // existence cannot be determined.
            if (getPermission().getIdentity()==null || !getPermission().getIdentity().isExists())
            {
                logger.info("destroy refresh token {} owner not found {}", identity.getUniversalId(), getPermission().sub);
                destroy(null);
            }
        } catch (SSOException|IdRepoException ignore) {}

        try {
            Map<String,Set<String>> authSettings = permission.getOAuth2AuthOptions();
            // Validity is in minutes and ac is a millisecond timestamp; for example validity 1440
            // allows 86,400,000 ms, one day after ac. Zero or negative validity disables the
            // check, and a missing setting skips it.
            Integer validity = CollectionHelper.getIntMapAttrThrows(authSettings, "ru.org.dalbemex.auth.modules.OAuth2Auth.refresh_token.validity");
            if (validity>0 && System.currentTimeMillis() - getPermission().ac > 60000L * validity) {
                logger.info("destroy refresh_token {} as expired from {} by oauth2auth setting", identity.getUniversalId(), new Date(getPermission().ac));
                destroy(null);
            }
        } catch (ValueNotFoundException ignored) { }

        // Second age limit, taken from this login module's options; either limit alone can expire
        // the token.
        if (loginModule!=null)try {
            Integer validity = CollectionHelper.getIntMapAttrThrows(loginModule.options, "ru.org.dalbemex.auth.modules.OAuth2Token.refresh_token.validity");
            if (validity>0 && System.currentTimeMillis() - getPermission().ac > 60000L * validity) {
                logger.info("destroy refresh_token {} as expired from {} by oauth2token setting", identity.getUniversalId(), new Date(getPermission().ac));
                destroy(null);
            }
        } catch (ValueNotFoundException ignored) { }

        // Token lock check: an inactive or temporarily locked token identity is rejected but not
        // deleted.
        if (checkLock)try {
            if (!identity.isActive() || isTemporaryLocked(identity)) {
                logger.info("refresh token {} is isActive==false", identity.getUniversalId());
                throw new invalid_grant(loginModule, "refresh_token suspended: token blocked");
            }
        } catch (SSOException|IdRepoException ignore) {}

        // The same check on the owner account, so locking a user suspends all of that user's
        // refresh tokens.
        if (checkLock)try {
            if (!getPermission().getIdentity().isActive() || isTemporaryLocked(getPermission().getIdentity())) {
                logger.info("refresh token {} is getIdentity().isActive()==false", identity.getUniversalId());
                throw new invalid_grant(loginModule, "refresh_token suspended: account blocked");
            }
        } catch (SSOException|IdRepoException ignore) {}

    }

    private boolean isTemporaryLocked(AMIdentity identity) {
        User u = new User(identity);
        return u.isTemporaryLocked();
    }

    /**
     * Passed to the extension hook so it can tell why a token is being removed.
     */
    public enum DestroyReason {
        ISSUE_NEW, REVOKE, LIMIT_REACHED
    }

    /**
     * The extension hook runs before deletion, while the identity still exists. Afterwards, each
     * access-token session of the owner (taken from permission.dn) whose refresh_token property
     * equals this token's name is destroyed. Failures on single sessions are ignored, and lookup
     * failures are only logged.
     */
    public void destroy(DestroyReason reason, HttpServletRequest request) throws invalid_grant, AuthLoginException {
        try {
            logger.info("destroy refresh_token {}", identity.getUniversalId());
            OAuth2Extension ext = OAuth2ExtensionHolder.getExtenstion();
            if (ext != null) ext.refreshTokenOnDestroy(this, reason, request);
            getAMIdentityRepository().deleteIdentities(new HashSet<AMIdentity>(Arrays.asList(identity)));

            String dn = permission == null ? null : permission.dn;
            if (StringUtils.isNotBlank(dn)) try {
                AMIdentity owner = IdUtils.getIdentity(AccessController.doPrivileged(AdminTokenAction.getInstance()), dn);
                SessionPersistenceStore sessionStore = InjectorHolder.getInstance(SessionPersistenceStore.class);
                for (String access_token : sessionStore.getAccessTokens(owner)){
                    try {
                        Session session = Session.getSession(new SessionID(access_token));
                        if (identity.getName().equals(session.getProperty("am.protected.oauth2.refresh_token"))) {
                            logger.warn("destroy access_token {} {}", identity.getUniversalId(), access_token);
                            session.destroySession(session);
                        }
                    }catch (Exception ignore){}
                }

            }catch (IdRepoException | CoreTokenException e){
                logger.warn("destroy access_tokens {}: {}", dn, e.getMessage());
            }

            // Always thrown on success, so callers use destroy as a terminating step; repository
            // errors become RuntimeException instead.
            throw new invalid_grant(loginModule, "refresh_token revoked");
        } catch (SSOException | IdRepoException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One-argument form used by internal checks; destroy(null) resolves here and records the
     * reason REVOKE.
     */
    public void destroy(HttpServletRequest request) throws invalid_grant, AuthLoginException {
        destroy(DestroyReason.REVOKE, request);
    }


    /**
     * Without a login module, an admin SSO token opens the repository of the /oauth realm;
     * otherwise the module's request realm is used.
     */
    AMIdentityRepository getAMIdentityRepository() throws SSOException, IdRepoException {
        return loginModule == null?
                new AMIdentityRepository(AccessController.doPrivileged(AdminTokenAction.getInstance()), "/oauth")
                : loginModule.getAMIdentityRepository(loginModule.getRequestOrg());
    }

    /**
     * Must give the same attribute name the constructor wrote, or stored permissions will not be
     * found.
     */
    String getPermissionField() {
        return loginModule==null ? "p" :
                CollectionHelper.getMapAttr(loginModule.options, "ru.org.dalbemex.auth.modules.OAuth2Token.attribute", "p");
    }

    /**
     * Parses the permission from the identity on first use and caches it; it returns null for an
     * empty attribute, and unparseable data deletes the token, ending in invalid_grant.
     */
    public Permission getPermission()
            throws invalid_client, AuthLoginException {
        if (permission==null)try {
            Set<String> dataSet= identity.getAttribute(getPermissionField());
            if (dataSet.isEmpty()) return null;
            String data = dataSet.iterator().next();

            try {
                permission = Permission.fromString(data);
            } catch (IOException e) {
                logger.warn("error parse permission {} {}", identity.getUniversalId(), data, e);
                destroy(null);
            }

        } catch (SSOException|IdRepoException e) {
            throw new RuntimeException(e);
        }
        return permission;
    }

    /**
     * Writes back only the serialized permission attribute, leaving the token, password and owner
     * link unchanged.
     */
    public void save() {

        AMHashMap attrMap = new AMHashMap(1);
        attrMap.put(getPermissionField(), new HashSet<String>(Arrays.asList(permission.toString())));

        try {
            identity.setAttributes(attrMap);
            identity.store();
        } catch (SSOException|IdRepoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // The greedy group keeps everything before the last %; for example "abc%client" becomes
        // "abc".
        return getUID().replaceFirst("(.*)%.*", "$1");
    }

    /**
     * The property is read at call time, so its current value decides whether the password is
     * appended after a colon, in the format get_refresh_token parses.
     */
    public String toClient() {
        return SystemProperties.getAsBoolean("ru.org.dalbemex.oauth.v2.data.refresh_token.password", true)?
                token+":"+password : token;
    }

    /**
     * Full identity name including the %aud suffix, used by equals, hashCode and toString.
     */
    public String getUID() {
        return identity.getName();
    }

    public AMIdentity getIdentity() {
        return identity;
    }

    /**
     * Lists the names (token%aud) of all refresh tokens in the /oauth realm whose manager
     * attribute equals the given owner's universal id.
     */
    public static Set<String> getTokens(AMIdentity idm) {
        Set<String> tokens = new HashSet<String>();

        IdSearchControl sc = new IdSearchControl();

        // Case-insensitive keys so the attribute name matches however the repository spells it.
        Map<String, Set<String>> where = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
        where.put("manager", new HashSet<String>(Arrays.asList(idm.getUniversalId())));
        sc.setSearchModifiers(IdSearchOpModifier.AND, where);
        sc.setAllReturnAttributes(false);
        // Caps the search at 64000 results.
        sc.setMaxResults(64000);

        IdSearchResults res ;
        try {
            res = new AMIdentityRepository(AccessController.doPrivileged(AdminTokenAction.getInstance()), "/oauth")
                    .searchIdentities(IdType.USER, "*", sc);
        } catch (SSOException | IdRepoException e) {
            throw new RuntimeException(e);
        }

        // A null result set yields an empty set rather than an exception.
        if (res.getSearchResults() != null) {
            for (AMIdentity token : (Set<AMIdentity>) res.getSearchResults()) {
                tokens.add(token.getName());
            }
        }

        return tokens;
    }
}
