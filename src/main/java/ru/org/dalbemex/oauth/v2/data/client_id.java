/*
 * Represents an OAuth2 client identified by a client_id string and resolves it to a user entry and
 * an authenticated session. Each constructor first normalises the id into "name" or "name@realm"
 * form, appending a default realm when none is given, and checks it against a fixed pattern. The
 * realm and name parts parsed from that id drive a cached admin-token identity search, which in
 * turn feeds the attribute getters (display name, owner, success URL, session caching, MSISDN).
 * The four-argument constructor then runs login, which drives an authentication chain in the
 * client's realm with the client_secret as password and keeps the resulting context for getToken
 * and logout.
 */
package ru.org.dalbemex.oauth.v2.data;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.service.AuthD;
import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdSearchResults;
import com.sun.identity.idm.IdType;
import com.sun.identity.idm.IdUtils;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.OrganizationConfigManager;
import com.sun.identity.sm.ServiceConfig;

import java.security.AccessController;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.forgerock.guice.core.InjectorHolder;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.core.realms.RealmLookup;
import org.forgerock.openam.core.realms.RealmLookupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.auth.modules.OAuth2AMLoginModule;
import ru.org.dalbemex.auth.modules.OAuth2Auth;
import ru.org.dalbemex.auth.modules.OAuth2Token;
import ru.org.dalbemex.auth.modules.exception.invalid_request;
import ru.org.dalbemex.auth.modules.exception.token.invalid_client;
import ru.org.dalbemex.auth.modules.exception.unauthorized_client;
import ru.org.dalbemex.idm.UserNotFoundException;

public class client_id {
    public static Logger logger = LoggerFactory.getLogger(client_id.class);
    /**
     * Holds either the id exactly as given or the id with "@" and a default realm appended; it is
     * null when the id is null, and every parser and lookup below reads it rather than the raw id.
     */
    final String clientId;

    public client_id(final OAuth2AMLoginModule lm, final String id) 
        throws invalid_request, unauthorized_client, AuthLoginException {
        if (
            id != null && !StringUtils.contains(
                id
                , "@"
            )
        ) {
            clientId = id
                    .concat("@")
                    .concat(
                        CollectionHelper.getMapAttr(
                            lm.options
                            , "ru.org.dalbemex.auth.modules.OAuth2Token.realm_default"
                            , lm.getHttpServletRequest().getServerName()
                        )
                    )
            ;
        } else clientId = id; 

        // The blank check is on the raw id, while isMatch tests the normalised clientId; an empty
        // id is still rejected here even though it normalises to "@realm".
        if (
            !StringUtils.isBlank(id)
            && isMatch()
        ) {
            try {
                // Only warms the identity cache; repository errors are swallowed, and a missing
                // user leaves identity null, so construction succeeds either way.
                getIdentity();
            } catch (SSOException | IdRepoException e) {}

        } else if (lm instanceof OAuth2Auth) {
            throw new invalid_request(
                lm
                , "MANDATORY parameter client_id is missing"
            );
         } else if (lm instanceof OAuth2Token) {
            throw new invalid_request(
                lm
                , "MANDATORY parameter client_id is missing"
            );
        } else throw new RuntimeException("unknown type");
    }

    /**
     * Set by login and read by getToken and logout; it stays null until a login has run.
     */
    AuthContextLocal authContext = null;
    /**
     * Assigned only by the four-argument constructor, so exceptions raised from login under the
     * other constructors carry a null module.
     */
    OAuth2Token lm = null;

    public client_id(
        final OAuth2Token lm, final String id, final String client_secret
        , final Boolean noSession
    ) throws invalid_request, unauthorized_client, AuthLoginException {
        this(lm, id);
        this.lm = lm;

        // The noSession marker lives on the shared request only for the duration of login; the
        // finally removes it even when login throws, so later code never sees it.
        try {
            if (noSession) {
                lm.getHttpServletRequest().setAttribute("org.forgerock.openam.auth.noSession", "true");
            }
            login(
                lm.getHttpServletRequest()
                , client_secret
            );
        } finally {
            lm.getHttpServletRequest().removeAttribute("org.forgerock.openam.auth.noSession");
        }

        // Copies the client's id, display name and owner into the module's own user session when
        // login ran without a session of its own.
        if (noSession) {
            lm.setUserSessionProperty("am.protected.oauth2.client_id", clientId);
            lm.setUserSessionProperty("am.protected.oauth2.client_name", getAppName());
            lm.setUserSessionProperty("am.protected.oauth2.client_owner", getOwnerName());
        }
    } 

    public SSOToken getToken() {
        return authContext != null ? authContext.getSSOToken() : null;
    }

    /**
     * Requires a non-blank secret, a realm other than the root, and an authentication chain that
     * ends in SUCCESS; every failure surfaces as unauthorized_client.
     */
    public void login(
        HttpServletRequest request
        , final String client_secret 
    ) throws invalid_request, unauthorized_client, AuthLoginException {
        if (StringUtils.isBlank(client_secret)) {
            throw new unauthorized_client(lm, "Invalid client_id or client_secret");
        }
        try {
            // get realm name, use the server's DNS name if it is missing
            final String realmName = getRealm();

            Realm realm
                = InjectorHolder
                    .getInstance(RealmLookup.class)
                        .lookup(
                            realmName == null ? request.getServerName() : realmName
                        )
            ;

            // Rejecting "/" keeps clients from authenticating against the top-level realm.
            if (realm == null || StringUtils.equals(realm.asPath(), "/")) {
                throw new unauthorized_client(lm, "Invalid client_id realm");
            }

            // present the client's realm as the server name to the auth chain
            HttpServletRequest r = new HttpServletRequestWrapper (request) {
                @Override
                public String getServerName() {
                    return realmName == null ? super.getServerName() : realmName;
                }
            };

            // The wrapped request is passed both here and to the login state at 168, so modules
            // that read either one see the client's realm as the server name.
            authContext = AuthUtils.getAuthContext(
                realm.asDN()
                , r
            );

            authContext.getLoginState().setHttpServletRequest(r);

            authContext.login();   
            
            // The post-increment lets values 0 to 10 pass, so the twelfth pass through the loop
            // fails once the counter reaches 11.
            int authAttempts = 0;

            while (
                authContext.getStatus() == AuthContext.Status.IN_PROGRESS
                && authContext.hasMoreRequirements()
            ) {
                if (authAttempts++ > 10) {
                    logger.error("login: auth attempts exceeded");
                    throw new unauthorized_client(lm, "Invalid client_id or client_secret");
                }

                Callback[] callbacks = authContext.getRequirements(false);

                // skip modules that do not ask for name and password
                if (
                    callbacks.length < 2
                    || !(callbacks[0] instanceof NameCallback)
                    || !(callbacks[1] instanceof PasswordCallback)
                ) {
                    // Submitting the callbacks unchanged lets modules that ask for something other
                    // than name and password move on to the next requirement.
                    authContext.submitRequirements(callbacks);
                    continue;
                }

                ((NameCallback) callbacks[0]).setName(getUser());

                if (client_secret != null)
                    ((PasswordCallback) callbacks[1]).setPassword(client_secret.toCharArray());

                // The attribute is the one set by the four-argument constructor; when present, the
                // session under construction gets "am.protected.sfo.disable" set to "1".
                if (request.getAttribute("org.forgerock.openam.auth.noSession") != null) {
                    authContext.getLoginState().getSession().putProperty("am.protected.sfo.disable", "1");
                }

                // These properties are written before the credentials are submitted, so they are
                // already on the session that the login completes.
                authContext.getLoginState().getSession().putProperty("am.protected.oauth2.client_id", clientId);
                authContext.getLoginState().getSession().putProperty("am.protected.oauth2.client_name", getAppName());
                authContext.getLoginState().getSession().putProperty("am.protected.oauth2.client_owner", getOwnerName());

                authContext.submitRequirements(callbacks);
                // Only the first name/password round is answered; whatever state the chain reaches
                // after it is judged at 212.
                break;
            }

            // Any status other than SUCCESS fails, including a chain still IN_PROGRESS after the
            // loop.
            if (authContext.getStatus() != AuthContext.Status.SUCCESS) {
                throw new unauthorized_client(lm, "Invalid client_id or client_secret");
            }
        } catch (unauthorized_client e) {
            throw e;
        } catch (RealmLookupException e) {
            throw new unauthorized_client(lm, "Invalid client_id realm");
        } catch (Exception e) {
            logger.error("login", e);
            throw new unauthorized_client(lm, "Invalid client_id or client_secret: temporary error");
        }
    }

    /**
     * Logout runs on a new minimum-priority thread so the caller does not wait; it is skipped when
     * no token exists, and a failure is only logged.
     */
    public void logout() {
        if (authContext != null && authContext.getSSOToken() != null) {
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
    }

    /*
     * A client_id without a realm gets the default realm of the /oauth realm's token service
     */
    public client_id(String id) throws AuthLoginException {
        // The default realm is read from the first subconfiguration of
        // "sunAMAuthOAuth2TokenService" in the "/oauth" realm; without the realm_default attribute
        // "app1" becomes "app1@missing".
        if (
            id != null && !StringUtils.contains(
                id
                , "@"
            )
        ) {
            try {
                OrganizationConfigManager ocm 
                    = AuthD.getAuth().getOrgConfigManager(
                        "/oauth"
                    )
                ;

                ServiceConfig ac 
                    = ocm.getServiceConfig(
                        "sunAMAuthOAuth2TokenService"
                    )
                ;

                // No subconfigurations means the token service is not set up in "/oauth", and the
                // client is refused.
                if (ac.getSubConfigNames().isEmpty())
                    throw new invalid_client(
                        null
                        , "Invalid client_id or client_secret: realm oauth disabled"
                    );

                // Only the first name returned by the set's iterator is used when several
                // subconfigurations exist.
                clientId = id
                    .concat("@")
                    .concat(
                        CollectionHelper.getMapAttr(
                            ac.getSubConfig(
                                ac.getSubConfigNames().iterator().next()
                            ).getAttributes()
                            , "ru.org.dalbemex.auth.modules.OAuth2Token.realm_default"
                            , "missing"
                        )
                    )
                ;
            } catch (invalid_client e) {
                // Rethrown so the "realm oauth disabled" message survives instead of becoming the
                // generic error below.
                throw e;
            } catch (Exception e) {
                logger.error("get /oauth oauth2token", e);
                throw new invalid_client(
                    null
                    , "Invalid client_id or client_secret: realm oauth error"
                );
            }
        } else clientId = id; 

        // Also fails when the default realm holds characters that the pattern does not accept.
        if (!isMatch()) throw new invalid_client(
            null
            , "Invalid client_id or client_secret: client_id is invalid"
        );
    }

    Pattern format 
        = Pattern.compile(
            "^(?<name>[a-zA-Z0-9_\\-\\.]+)(@(?<realm>[a-zA-Z0-9\\.]+)){0,1}$"
        )
    ;

    public Boolean isMatch() {
        return 
            !StringUtils.isBlank(
                clientId
            ) && 
            getMatch().matches()
        ;
    }

    /**
     * Returns the normalised id, realm included, not the raw value passed in.
     */
    public String getAud() {
        return clientId;
    }

    /**
     * Built once from the final clientId; each matches() call re-runs the match from the start, so
     * the groups reflect that call.
     */
    Matcher match = null;
    
    /**
     * Caches only a successful lookup; a null result is searched again on the next call.
     */
    AMIdentity identity;

    Matcher getMatch() {
        if (match == null) {
            match = format.matcher(clientId);
        }

        return match;
    }

    /**
     * Null when clientId does not match the pattern.
     */
    public String getUser() {
        Matcher m = getMatch();

        return m.matches()  ? m.group("name") : null;
    }

    public String getRealm() {
        Matcher m = getMatch();

        return m.matches() ? m.group("realm") : null;
    }

    /**
     * Uses an admin token to search the realm's user store for the name part, asking only for
     * "uid" and at most one result.
     */
    public AMIdentity getIdentity()
        throws SSOException, IdRepoException
    {
        if (identity != null) return identity;

        SSOToken atoken 
            = AccessController.doPrivileged(
                AdminTokenAction.getInstance()
            )
        ;

        AMIdentityRepository idr
            = new AMIdentityRepository(
                atoken, IdUtils.getOrganization(
                    atoken
                    , getRealm()
                )
            )
        ;

        IdSearchControl sc = new IdSearchControl();

        sc.setAllReturnAttributes(false);

        sc.setReturnAttributes(
            new HashSet(
                Arrays.asList(
                    new String[] {
                        "uid"
                    }
                )                
            )
        );
        sc.setMaxResults(1);

        IdSearchResults results 
            = idr.searchIdentities(
                IdType.USER
                , getUser()
                , sc
            )
        ;

        // A null result set or any count other than exactly one is logged and returns null rather
        // than throwing.
        if (results != null) try {
            Set<AMIdentity> resultsSet 
                = results.getSearchResults()
            ;

            if (resultsSet == null || resultsSet.size() != 1) {
                throw new UserNotFoundException();
            }

            identity = resultsSet.iterator().next();
        } catch (UserNotFoundException e) {
            logger.warn("not identity found {}: {}", clientId, e.getMessage());
        }

        return identity;
    }

    
    /**
     * Returns the first "cn" value; an absent attribute or any failure, including the null-pointer
     * error raised when no identity was found, yields a fixed placeholder name.
     */
    public String getAppName() {
        try {
            Set<String> s = getIdentity().getAttribute("cn");

            if (s == null || s.size() == 0) 
                return "Неизвестное приложение";
            return s.iterator().next();

        } catch (Throwable e) {} 

        return "Неизвестное приложение";
    }

    /**
     * Same pattern as getAppName, but reading "sn" and using a different placeholder.
     */
    public String getOwnerName() {
        try {
            Set<String> s = getIdentity().getAttribute("sn");

            if (s == null || s.size() == 0) 
                return "Неизвестный издатель";
            return s.iterator().next();
        } catch (Throwable e) {} 
        return "Неизвестный издатель";
    }

    /**
     * Unlike the name getters, failures including a missing identity are rethrown wrapped in
     * AuthLoginException; an absent attribute gives null.
     */
    public String getSuccessURL() throws AuthLoginException {
        try {
            Set<String> s = getIdentity().getAttribute("iplanet-am-user-success-url");

            if (s == null || s.size() == 0) 
                return null;
            return s.iterator().next();
        } catch (Throwable e) {
            throw new AuthLoginException(e);
        } 
    }

    /**
     * An absent attribute falls back to the system property
     * "oauth2.iplanet-am-session-caching.identity" with a default of true; a present value is
     * parsed so "TRUE" gives true and anything else false; any failure gives false.
     */
    public Boolean getIplanetAmSessionCaching() {
        try {
            Set<String> s = getIdentity().getAttribute("iplanet-am-session-caching");

            if (s == null || s.size() == 0) 
                
            return 
                SystemProperties.getAsBoolean(
                    "oauth2.iplanet-am-session-caching.identity"
                    , true
                )
            ;
            return Boolean.parseBoolean(s.iterator().next());
        } catch (Throwable e) {
            return false;
        } 
    }

    public String getBid() throws AuthLoginException {
        try {
            Set<String> s = getIdentity().getAttribute("sunIdentityMSISDNNumber");

            // An absent MSISDN attribute yields an empty string, not null.
            if (s == null || s.size() == 0) return "";
            return s.iterator().next();
        } catch (Throwable e) {
            throw new AuthLoginException(e);
        } 
    }

    /**
     * Produces "App (Owner)", so it never fails because of a missing identity; placeholders fill
     * in instead.
     */
    public String getName() throws AuthLoginException {
        return MessageFormat.format(
            "{0} ({1})"
            , getAppName()
            , getOwnerName()
        );
    }

    /**
     * Builds "id:universalId:App (Owner)", stopping at the first failure; with no identity found
     * the result is just clientId.
     */
    @Override
    public String toString() {
        String res = clientId;

        try {
            res = MessageFormat.format("{0}:{1}", res, getIdentity().getUniversalId());
            res = MessageFormat.format("{0}:{1}", res, getName());
        } catch (Throwable e){}

        return res;
    }
}
