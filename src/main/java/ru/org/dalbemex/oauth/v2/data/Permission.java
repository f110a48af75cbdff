/*
 * Holds one OAuth 2.0 grant (redirect target, state, client audience, scopes, subject attributes,
 * PKCE challenge, access type and timestamps) and stores it as JSON through the static Jackson
 * mapper in the session property am.protected.oauth2.accept. On the authorize side, auth()
 * validates the request, and accept(OAuth2Auth) then binds the logged-in identity and opens a
 * short-lived internal session whose ID is returned as the code. On the token side, access_token()
 * rebuilds the grant from that code session, from a refresh token, or through the trusted-client
 * constructor. It then checks redirect_uri, client and PKCE, issues the tokens, trims each
 * identity's tokens to a configured limit and can add an id_token. getData and setData use
 * scope2repo to turn granted scopes into repository attributes, to read profile claims or to
 * verify and write them.
 */
package ru.org.dalbemex.oauth.v2.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.hash.Hashing;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.AuthenticationSessionStore;
import com.iplanet.dpro.session.service.InternalSession;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.dpro.session.service.SessionType;
import com.iplanet.services.util.Crypt;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.service.AuthD;
import com.sun.identity.authentication.spi.AMLoginModule;
import com.sun.identity.authentication.spi.AuthLoginException;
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
import com.sun.identity.sm.DNMapper;
import com.sun.identity.sm.OrganizationConfigManager;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.forgerock.guice.core.InjectorHolder;
import org.forgerock.util.encode.Base64url;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.auth.modules.Idm2Idm;
import ru.org.dalbemex.auth.modules.Idm2IdmHelper;
import ru.org.dalbemex.auth.modules.OAuth2Auth;
import ru.org.dalbemex.auth.modules.OAuth2Principal;
import ru.org.dalbemex.auth.modules.OAuth2Token;
import ru.org.dalbemex.auth.modules.adaptive.persistence.Session;
import ru.org.dalbemex.auth.modules.adaptive.plugins.UserAgent;
import ru.org.dalbemex.auth.modules.adaptive.plugins.oauth.client_name;
import ru.org.dalbemex.auth.modules.exception.auth.access_denied;
import ru.org.dalbemex.auth.modules.exception.auth.unsupported_response_type;
import ru.org.dalbemex.auth.modules.exception.error;
import ru.org.dalbemex.auth.modules.exception.invalid_request;
import ru.org.dalbemex.auth.modules.exception.token.invalid_client;
import ru.org.dalbemex.auth.modules.exception.token.invalid_grant;
import ru.org.dalbemex.auth.modules.exception.token.unsupported_grant_type;
import ru.org.dalbemex.auth.modules.exception.unauthorized_client;
import ru.org.dalbemex.crypt.Hash;
import ru.org.dalbemex.crypt.UUIDType5;
import ru.org.dalbemex.httpdump.Dump;
import ru.org.dalbemex.idm.MultipleFoundException;
import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.idm.UserNotFoundException;
import ru.org.dalbemex.oauth.selfcare.data.IdentityApplicationMapper;
import ru.org.dalbemex.oauth.selfcare.data.Scope;
import ru.org.dalbemex.oauth.selfcare.data.ScopeProvider;
import ru.org.dalbemex.oauth.selfcare.jaxrs.DependencyBinder;
import ru.org.dalbemex.oauth.v2.Stat;
import ru.org.dalbemex.oauth.v2.ext.OAuth2Extension;
import ru.org.dalbemex.oauth.v2.ext.OAuth2ExtensionHolder;
import ru.org.dalbemex.oauth.v2.jaxrs.OAuth2;
import ru.org.dalbemex.servlets.Authentificate;
import ru.org.dalbemex.web.UIRequestWrapper;
import ru.org.dalbemex.web.Version;

public class Permission {
    public static Logger logger = LoggerFactory.getLogger(Permission.class);

    public Boolean p = false;
    /**
     * Redirect target built in auth(): the validated redirect_uri with state and, if given,
     * correlation_id appended. The token endpoint requires it to start with the redirect_uri sent
     * there.
     */
    public String ru;
    /**
     * The client's state parameter; auth() rejects a blank value.
     */
    public String st;
    public String cid;
    /**
     * Client audience from client.getAud(); access_token() requires it to equal the client_id of
     * the token request, and it prefixes the subject in getUid() and getData().
     */
    public String aud;
    public String bid;
    /**
     * Scopes after checkScope(); case-insensitive, so "Profile" and "profile" count as one entry.
     */
    public Set<String> sc = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Realm used by the identity search in getIdentity() and by getOAuth2AuthOptions(); accept()
     * overwrites the default with the identity's realm.
     */
    public String org = "b2c";

    /**
     * Attribute name to values that identify the subject; the keys are case-insensitive and
     * sorted, which keeps the output of sub() in a stable order.
     */
    public TreeMap<String, Set<String>> sub = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Only offline leads access_token() to issue a refresh token.
     */
    public access_type act = access_type.online;
    /**
     * A trusted client skips scope filtering in getData/setData and receives the raw subject
     * instead of an encrypted or pairwise one.
     */
    public Boolean trust = false;
    /**
     * Universal ID of the bound identity; it goes into the JSON form, unlike the package-private
     * identity field, and is how getIdentity() finds the user again after fromString().
     */
    public String dn;
    public Session s;
    public String[] amr;
    /**
     * The login_hint from the authorize request; getData() only emits its SHA-256 as
     * hashed_login_hint.
     */
    public String lh;

    /**
     * PKCE challenge from the authorize request; when it is non-null, the token request must send
     * a matching code_verifier.
     */
    public String code_challenge;
    public code_challenge_methods code_challenge_method;

    /**
     * plain compares the verifier as is; S256 compares the base64url form of the verifier's
     * SHA-256 taken over its US-ASCII bytes.
     */
    public enum code_challenge_methods {plain, S256};

    public Map<String, String> props = new HashMap<>();

    public Permission() { }

    public String sub() {
        return sub(sub);
    }

    public static String sub(Map<String, Set<String>> sub) {
        String res = null;
        if (sub.size() == 1 && sub.containsKey("uid")) {
            return sub.get("uid").iterator().next(); //case uid
        }
        for (Map.Entry<String, Set<String>> e : sub.entrySet()) {
            res = (res == null ? "" : res.concat(".")).concat(e.getKey().substring(0, 1));
            for (String v : e.getValue()) if (StringUtils.isNotBlank(v)) {
                res = res.concat(".").concat(v);
            }
        }
        return res;
    }


    /**
     * Builds "aud@sub". It becomes the client ID of the id_token session and, when no refresh
     * token exists, the input to the principal hash.
     */
    public String getUid() {
        return aud.concat("@").concat(sub());
    }

    /**
     * Cached allowed scopes of the client. Being private, it is not serialized, so a deserialized
     * grant fetches it again; a null attribute result is fetched again on the next call.
     */
    private Set<String> restrictScope = null;

    AMIdentity identity;

    /**
     * Looks up the client identity by aud and wraps any failure in a RuntimeException.
     */
    public Set<String> getRestrictScope() {
        try {
            return getRestrictScope(new client_id(aud).getIdentity());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first call with a null cache reads oauth-app-scope from the given identity; later
     * calls return the cache whatever identity they are given.
     */
    public Set<String> getRestrictScope(AMIdentity identity) {
        try {
            if (restrictScope == null) restrictScope = identity.getAttribute("oauth-app-scope");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return restrictScope;
    }

    /**
     * Rewrites legacy scope names inside the caller's set, which must therefore be mutable. phone
     * becomes mobile:phone plus phone_number, email becomes profile:mail, and mc_phonenumber
     * becomes phone_number.
     */
    static void fixOldScope(Set<String> scope) {
        if (scope != null) {
            if (scope.remove("phone")) {
                scope.add("mobile:phone");
                scope.add("phone_number");
            }
            if (scope.remove("email")) {
                scope.add("profile:mail");
            }
            if (scope.remove("mc_phonenumber")) {
                scope.add("phone_number");
            }
        }
    }

    /**
     * Recomputes the intersection with the client's allowed scopes on each call, so the result
     * always contains sub.
     */
    public Set<String> getScope() {
        return checkScope(sc, getRestrictScope());
    }

    /**
     * Works in three stages. It loads the identity from dn with the admin token; if it exists, it
     * checks that the stored sub still matches the repository and returns null if it does not. If
     * no identity is cached yet, it searches the realm for exactly one user that matches every sub
     * attribute.
     */
    public AMIdentity getIdentity() {
        // Runs only when nothing is cached and dn is known. Lookup failures are only logged, and
        // control falls through to the search.
        if (identity == null && StringUtils.isNotBlank(dn)) try {
            identity = IdUtils.getIdentity(AccessController.doPrivileged(AdminTokenAction.getInstance()), dn);
            // The field keeps the identity that does not exist, so the later search is skipped and
            // that identity is returned; the callers in access_token() test isExists().
            if (!identity.isExists()) throw new IdRepoException("not found");
        } catch (IdRepoException | SSOException e) {
            logger.warn("not identity found dn {}: {}", dn, e.getMessage());
        }
        try {
            if (identity != null && identity.isExists()) {
                // Reads the current repository values for the same keys into a case-insensitive
                // map so it can be compared with sub.
                TreeMap<String, Set<String>> currentSub = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
                currentSub.putAll(identity.getAttributes(sub.keySet()));
                for (String key : new HashSet<String>(sub.keySet())) {
                    // An empty stored value is taken from the repository instead of being counted
                    // as a change.
                    if (sub.get(key).isEmpty() && currentSub.get(key) != null && !currentSub.get(key).isEmpty()) {
                        logger.warn("restore empty sub {} {}={}", identity.getUniversalId(), key, currentSub.get(key));
                        sub.put(key, currentSub.get(key));
                    }
                    if (key.equalsIgnoreCase("uid")) {
                        Set<String> values = sub.get(key);
                        // Stored uid values that differ from the repository are lowercased in
                        // place. Example: stored {"User1"} against repository {"user1"} becomes
                        // {"user1"} and then compares equal.
                        if (!values.equals(currentSub.get("uid"))) for (String value : new HashSet<String>(values)) {
                            if (!value.equals(value.toLowerCase())) { //invalid uid value
                                values.remove(value);
                                values.add(value.toLowerCase());
                            }
                        }
                    }
                }
                // Any other difference means the subject's identifying attributes changed since
                // the grant was issued; null is returned, and the cached field is left as it is.
                if (!sub.equals(currentSub)) {
                    logger.warn("change sub {} {}->{}", new Object[]{identity.getUniversalId(), sub, currentSub});
                    return null;
                }
            }
        } catch (SSOException | IdRepoException e) {
            throw new RuntimeException(e);
        }
        if (identity == null) try {
            SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());

            AMIdentityRepository idr = new AMIdentityRepository(atoken, org);
            IdSearchControl searchControl = new IdSearchControl();
            searchControl.setAllReturnAttributes(false);
            searchControl.setReturnAttributes(new HashSet<>(Arrays.asList("uid")));
            // Two results are enough to tell a unique match from an ambiguous one.
            searchControl.setMaxResults(2);
            // Every sub attribute must match, combined with AND.
            searchControl.setSearchModifiers(IdSearchOpModifier.AND, sub);

            IdSearchResults results = idr.searchIdentities(IdType.USER, "*", searchControl);
            if (results != null) try {
                Set<AMIdentity> resultsSet = results.getSearchResults();
                // Only a single match is accepted. Zero matches throw UserNotFoundException, which
                // the catch below logs, leaving identity null. More than one match throws
                // MultipleFoundException.
                if (resultsSet == null || resultsSet.size() != 1) {
                    if (resultsSet != null && resultsSet.size() > 1) {
                        throw new MultipleFoundException("Multiple result found " + sub.toString(), resultsSet);
                    } else {
                        throw new UserNotFoundException();
                    }
                }
                identity = resultsSet.iterator().next();
                // Remembering dn makes later calls, and the serialized form, use a direct lookup.
                dn = identity.getUniversalId();
            } catch (UserNotFoundException e) {
                logger.warn("not identity found {}: {}", this, e.getMessage());
            }
        } catch (SSOException | IdRepoException e) {
            throw new RuntimeException(e);
        }
        return identity;
    }

    /**
     * Maps scope names to repository attributes. Granted scopes select entries by prefix, so
     * "mobile:tariff" covers mobile:tariff, mobile:tariff:system and mobile:tariff:id. Several
     * scopes may point to one attribute.
     */
    static final Map<String, String> scope2repo = new HashMap<String, String>();
    /**
     * The only scopes that setData() writes to the repository; every other claim there is only
     * checked.
     */
    static final Set<String> allow_edit;

    static {
        scope2repo.put("mobile:phone", "sunidentitymsisdnnumber");          // string - MSISDN (номер телефона)
        scope2repo.put("phone_number", "sunidentitymsisdnnumber");          // string - MSISDN (номер телефона)
        scope2repo.put("mobile:phone:foris", "destinationIndicator");       // boolean - номер телефона является фоновым (FORIS)
        scope2repo.put("mobile:phone:mnp:region:code", "mnp-region");       // string - Код региона пользователя в рамках процедуры MNP
        scope2repo.put("mobile:phone:mnp:operator:code", "mnp-operator");   // string - Код оператора пользователя в рамках процедуры MNP
        scope2repo.put("mobile:account", "personalaccountnumber");          // string - номер лицевого счёта пользователя
        scope2repo.put("mobile:balance", "balance");                        // Объект - баланс лицевого счёта
        scope2repo.put("mobile:bonus", "bonus");                            // Объект - размер вознаграждения пользователя
        scope2repo.put("mobile:services", "services");                      // объект - массив строк - Услуги
        scope2repo.put("mobile:services:data", "h2o");  // map
        scope2repo.put("mobile:tariff", "businesscategory");                // Объект (objectClass - tariffInfo) - массив объектов - Тарифный план
        scope2repo.put("mobile:tariff:system", "tariff");                   // string - Название тарифной системы
        scope2repo.put("mobile:tariff:id", "tariffid");                     // string - Идентификатор тарифной системы
        scope2repo.put("mobile:terminal:id", "tdid");                       // string - Идентификатор текущего устройства
        scope2repo.put("profile:name", "displayname");
        scope2repo.put("profile:name:first", "givenName");                // string - Имя (учётной записи)
        scope2repo.put("profile:name:patronym", "initials");              // string - Отчество (учётной записи)
        scope2repo.put("profile:name:lastname", "sn");                    // string обязательное - Фамилия (учётной записи)
        scope2repo.put("profile:name:org", "o");                          // наименование организации, которой принадлежит лицо
        scope2repo.put("profile:name:type", "employeetype");              // тип владельца. Внутреннее. Без чувствительных данных.
        scope2repo.put("profile:birthday", "birthday");
        scope2repo.put("profile:ad", "ad");                               // boolean - владелец подписан на рассылку о новых предложениях сервисов Мой Мир@mail.ru
        scope2repo.put("profile:mail", "mail");                           // string - Электронная почта
        scope2repo.put("profile:name:org:private", "is-private-org");     // boolean - флаг организации частная/не част.
        scope2repo.put("profile:lbsv:serverid", "lbsv-ServerID");         // string ИД
        scope2repo.put("profile:lbsv:userid", "lbsv-SubscriberID");       // string - Идентификатор абонента
        scope2repo.put("profile:lbsv:account", "lbsv-AccountNumber");     // string - Идентификатор лицевого счета
        scope2repo.put("profile:google:id", "googleid");
        scope2repo.put("profile:description", "description");
        scope2repo.put("profile:avatar", "avatar");
        scope2repo.put("profile:esia:doc_vrfstu", "doc_vrfStu");
        scope2repo.put("profile:esia:lastname", "lastName");
        scope2repo.put("profile:esia:firstname", "firstName");
        scope2repo.put("profile:esia:middlename", "middleName");
        scope2repo.put("profile:esia:doc_number", "doc_number");
        scope2repo.put("profile:esia:doc_series", "doc_series");
        scope2repo.put("profile:esia:doc_issuedby", "doc_issuedBy");
        scope2repo.put("profile:esia:doc_issuedate", "doc_issueDate");
        scope2repo.put("profile:esia:doc_issueid", "doc_issueId");
        scope2repo.put("profile:documents:type:code", "idDocTypeCode");
        scope2repo.put("profile:documents:type:name", "idDocTypeName");
        scope2repo.put("profile:documents:number", "idDocNumber");
        scope2repo.put("profile:documents:series", "idDocSeries");
        scope2repo.put("profile:documents:issuer:date", "idDocIssueDate");
        scope2repo.put("profile:documents:issuer", "idDocIssuer");
        scope2repo.put("profile:documents:issuer:code", "idDocIssuerCode");
        scope2repo.put("profile:documents:issuer:note", "idDocNote");
        scope2repo.put("profile:documents:source", "idDocSource");
        scope2repo.put("profile:documents:status", "idDocStatus");

        // Standard claim names that alias the same attributes as the profile:* entries.
        scope2repo.put("name", "displayname");
        scope2repo.put("given_name", "givenName");
        scope2repo.put("family_name", "sn");
        scope2repo.put("address", "address");
        scope2repo.put("birthday", "birthday");

        allow_edit = new HashSet<String>();
        allow_edit.add("profile:description");
        allow_edit.add("profile:avatar");
    }

    /**
     * Every mapped scope, plus three names that are handled outside the mapping, in a new set on
     * each call.
     */
    public static Set<String> getScopeSupported() {
        Set<String> res = new HashSet<String>(scope2repo.keySet());
        res.add("openid");
        res.add("mc_authn");
        res.add("mc_phonenumber");
        return res;
    }

    public String appName;
    public String nonce;
    public String service;
    public String modules;
    /**
     * Authentication level copied from the user's session in accept(OAuth2Auth).
     */
    public Integer level;


    /**
     * Takes claims sent by a client, possibly wrapped in claims or premiuminfo. It writes
     * allow_edit entries to the current identity and answers every other key with a key_match
     * verdict: Y on a match, N-AD if the scope forbids it, N-NA if no stored value exists, N-AV on
     * a mismatch. It then walks into slave accounts.
     */
    public Map<String, Object> setData(Map<String, Object> data, HttpServletRequest request, AMIdentity current, AMIdentity master) throws IdRepoException, SSOException {
        Map<String, Object> res = new HashMap<>();

        // claims is unwrapped first, then premiuminfo inside it, so both nestings are accepted.
        if (data.containsKey("claims")) data = (Map<String, Object>) data.get("claims");
        if (data.containsKey("premiuminfo")) data = (Map<String, Object>) data.get("premiuminfo");


        // getScope() always holds sub, so its size is never 0. The full map is therefore used only
        // for trusted clients or when the request attribute rt2data is set. Otherwise, for
        // example, scope profile:name admits profile:name:first but not profile:mail.
        Set<String> scopes = getScope();
        Map<String, String> scope2repoFinal = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> entry : scope2repo.entrySet()) {
            if (!trust && scopes.size() != 0 && request.getAttribute("rt2data") == null) {
                for (String scope : scopes) {
                    if (StringUtils.startsWithIgnoreCase(entry.getKey(), scope)) {
                        scope2repoFinal.put(entry.getKey(), entry.getValue());
                        break;
                    }
                }
            } else {
                scope2repoFinal.put(entry.getKey(), entry.getValue());
            }
        }

        User user = new User(current);
        for (Map.Entry<String, Object> entry : data.entrySet()) {

            // A {"value": x} object is replaced by x in the caller's map before the checks below.
            if (entry.getValue() instanceof Map && ((Map) entry.getValue()).containsKey("value"))
                entry.setValue(((Map) entry.getValue()).get("value"));

            // Write path: a failed save is only logged, and continue keeps the written claim out
            // of the match results.
            if (allow_edit.contains(entry.getKey()) && scope2repoFinal.containsKey(entry.getKey())) {
                try {
                    user.save(scope2repo.get(entry.getKey()), entry.getValue());
                    logger.info("set {} from {} {}={}", current, master, entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    logger.warn("set {} from {} {}={}: {}", current, master, entry.getKey(), entry.getValue(), e.toString());
                }
                continue;
            }
            // Verdict keys sent back by a client are ignored.
            if (entry.getKey().endsWith("_match")) continue;
            // Because && binds tighter than ||, a hashed claim needs mc_kyc_hashed and a plain
            // claim needs mc_kyc_plain. Example: given_name without mc_kyc_plain yields
            // given_name_match=N-AD.
            if (entry.getKey().endsWith("_hash") && !sc.contains("mc_kyc_hashed") || !entry.getKey().endsWith("_hash") && !sc.contains("mc_kyc_plain")) {
                res.put(entry.getKey().replace("_hash", "").concat("_match"), "N-AD"); //not allow
                continue;
            }

            // Removing _hash finds the attribute; a key with no mapping leaves value null and
            // yields N-NA.
            String field = scope2repo.get(entry.getKey().replace("_hash", ""));
            String value = null;
            if (field != null) value = user.getAttr(field);
            if (StringUtils.isBlank(value)) {
                res.put(entry.getKey().replace("_hash", "").concat("_match"), "N-NA"); //not value
            } else try {
                // The stored value is hashed so that a key ending in _hash can be compared against
                // it in the form Hash.get returns; any other key is compared as plain text.
                // Example: family_name_hash equal to the hash of the stored sn gives
                // family_name_match=Y.
                String valueHash = Hash.get(value.getBytes("UTF-8"), "SHA-256");
                res.put(entry.getKey().replace("_hash", "").concat("_match"), StringUtils.equals(entry.getValue().toString(), entry.getKey().endsWith("_hash") ? valueHash : value) ? "Y" : "N-AV"); //invalid value
                // Only on a match is the value, or its hash, echoed back under the key the client
                // sent.
                if ("Y".equals(res.get(entry.getKey().replace("_hash", "").concat("_match")))) {
                    //output
                    res.put(entry.getKey(), entry.getKey().endsWith("_hash") ? valueHash : value);
                }
            } catch (UnsupportedEncodingException e) { //impossible
                throw new RuntimeException(e);
            }

            // Only with no scope, the profile or profile:slaves scope, or a trusted client. Each
            // slave of the bound identity that no longer exists is unlinked. Each remaining slave
            // whose encoded sub equals a key under profile:slaves:accounts gets setData again,
            // with the slave as current and this identity as master.
            if (StringUtils.equals(entry.getKey(), "profile:slaves") && (scopes == null || scopes.size() == 0 || scopes.contains("profile:slaves") || scopes.contains("profile") || trust)) {
                if (entry.getValue() != null && entry.getValue() instanceof Map && ((Map) entry.getValue()).containsKey("profile:slaves:accounts")) {
                    Set<String> slaves = Idm2IdmHelper.getSlaves(identity);
                    SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
                    for (String slaveString : slaves) {
                        AMIdentity slave = new AMIdentity(atoken, slaveString);
                        if (slave == null || !slave.isExists()) {
                            Idm2IdmHelper.removeManager(current, slaveString);
                        } else {
                            for (Map.Entry<String, Object> entrySlave : (Set<Map.Entry<String, Object>>) ((Map) ((Map) entry.getValue()).get("profile:slaves:accounts")).entrySet()) {
                                if (StringUtils.equals(sub(slave.getAttributes(sub.keySet())), entrySlave.getKey())) {
                                    setData((Map) entrySlave.getValue(), request, slave, current);
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Edits the given map in place by case-insensitive key prefix. The exclude parameter removes
     * keys starting with any listed value, and each value in scope removes keys not starting with
     * it. Values are split on comma or space. Example: scope=profile keeps profile:name and
     * profile:mail. The key sets are copied so that removing during the loop is allowed.
     */
    public static void filterScope(HttpServletRequest request, Map<String, ?> resFromRepo) {
        if (StringUtils.isNotBlank(request.getParameter("exclude"))) {
            for (String denied : new HashSet<>(Arrays.asList(request.getParameter("exclude").split(",| ")))) {
                for (String destination : new HashSet<>(resFromRepo.keySet())) {
                    if (StringUtils.startsWithIgnoreCase(destination, denied)) resFromRepo.remove(destination);
                }
            }
        }
        if (StringUtils.isNotBlank(request.getParameter("scope"))) {
            for (String allow : new HashSet<>(Arrays.asList(request.getParameter("scope").split(",| ")))) {
                for (String destination : new HashSet<>(resFromRepo.keySet())) {
                    if (!StringUtils.startsWithIgnoreCase(destination, allow)) resFromRepo.remove(destination);
                }
            }
        }
    }

    /**
     * Builds the claims for current: the subject, then standard token claims on the top call, then
     * the realm type, the scope-filtered repository attributes and slave links. The extension may
     * enrich the result. A non-null master marks a call made for a slave account.
     */
    public Map<String, Object> getData(HttpServletRequest request, AMIdentity current, AMIdentity master) throws SSOException, IdRepoException {
        Map<String, Object> res = new HashMap<>();

        // The grant's own subject uses the stored sub; a slave's subject is built from the slave's
        // attributes for the same keys.
        String subEncoded = master == null ? sub() : sub(current.getAttributes(sub.keySet()));
        // For untrusted clients the value becomes "aud@sub". With acr_values set it is turned into
        // a name-based UUID, so the same user gets a different sub for each client; otherwise it
        // is encrypted with Crypt.encryptLocal.
        if (!trust) {
            subEncoded = aud.concat("@").concat(subEncoded);
            if (acr_values.size() > 0) {
                //OAuth 2.0 Pairwise Pseudonymous Identifiers
                subEncoded = UUIDType5.nameUUIDFromNamespaceAndString(UUIDType5.NAMESPACE_OID, subEncoded).toString();
            } else { //compatible basic scope
                subEncoded = Crypt.encryptLocal(subEncoded);
            }
        }
        res.put("sub", subEncoded);

        // Only the top call with a request adds JWT-style claims; exp and iat are converted from
        // milliseconds to seconds, and iat and auth_time both come from a.
        if (master == null && request != null) {
            res.put("iss", OAuth2.getIssuer(request));
            res.put("aud", aud);
            res.put("exp", exp / 1000);
            res.put("iat", a / 1000);
            res.put("scope", sc);
            res.put("trust", trust);
            res.put("aud:name", appName);
            res.put("nonce", nonce);
            res.put("amr", amr);
            res.put("auth_time", a / 1000);
            res.put("acr", String.join(" ", acr_values));
            res.put("azp", aud);
            if (lh != null) {
                // lh.getBytes() uses the platform's default charset.
                res.put("hashed_login_hint", Hash.get(lh.getBytes(), "SHA-256"));
            }
        }

        if (current != null) {
            // The realm may be replaced with a fixed value for accounts matched by name prefix or
            // by an sn value. profile:realm and profile:type are only emitted when
            // Idm2Idm.org2type knows the realm.
            String realm = DNMapper.orgNameToRealmName(current.getRealm());
            if (StringUtils.startsWith(current.getName(), "comstar-")) {
                realm = "/users&service=stream";
            } else if (current.isExists() && CollectionUtils.containsAny(current.getAttribute("sn"), new String[]{"lbsv"})) {
                realm = "/users&service=mobile-and-fix";
            }
            String type = Idm2Idm.org2type.get(realm);
            if (type != null) {
                res.put("profile:realm", realm);
                res.put("profile:type", type);
            }


            // Selects attributes the same way setData() does, then narrows them with the exclude
            // and scope request parameters.
            Set<String> scopes = getScope();
            Map<String, String> scope2repoFinal = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> entry : scope2repo.entrySet()) {
                if (!trust && scopes.size() != 0 && request.getAttribute("rt2data") == null) {
                    for (String scope : scopes) {
                        if (StringUtils.startsWithIgnoreCase(entry.getKey(), scope)) {
                            scope2repoFinal.put(entry.getKey(), entry.getValue());
                            break;
                        }
                    }
                } else {
                    scope2repoFinal.put(entry.getKey(), entry.getValue());
                }
            }

            filterScope(request, scope2repoFinal);

            // The session token serves as a fallback attribute source below and as IDToken1 in the
            // generated login links.
            SSOToken token = Authentificate.getToken(request);

            // An identity that does not exist yields an empty map, which triggers the
            // session-property fallback below.
            Map<String, Set<String>> resFromRepo = current.isExists() ? current.getAttributes(new HashSet<>(scope2repoFinal.values())) : Collections.EMPTY_MAP;

            for (Map.Entry<String, String> entry : scope2repoFinal.entrySet()) {
                Set<String> value = resFromRepo.get(entry.getValue());

                // Only when the repository returned nothing at all is each attribute read from the
                // session properties instead.
                if (value == null && resFromRepo.isEmpty() && token != null) {
                    String property = token.getProperty(entry.getValue(), true);
                    if (StringUtils.isNotBlank(property)) {
                        value = new TreeSet<>(Arrays.asList(property));
                    }
                }
                if (value == null) {
                    continue; // skip a missing attribute
                } else if (value.size() == 1) {
                    // testOnRAW turns stored JSON text into objects, for example a balance object,
                    // and leaves other strings as they are.
                    res.put(entry.getKey(), testOnRAW(value.iterator().next()));
                } else if (value.size() > 1) {
                    for (String v : value) {
                        res.put(entry.getKey(), testOnRAW(v));
                    }
                }
            }
            // Requires employeeNumber to have at least one value; a single value is returned on
            // its own, several are returned as a set.
            if ("/b2c/dbo".equalsIgnoreCase(realm)) {
                Set<String> value = current.getAttribute("employeeNumber");
                res.put("dbo:id", value.size() > 1 ? value : value.iterator().next());
            }
            // getScope() always holds sub, so the empty-scope tests here never pass. The block
            // needs the profile or profile:slaves scope or a trusted client, plus a session token
            // and an existing identity.
            if (token != null && (scopes == null || scopes.size() == 0 || scopes.contains("profile:slaves") || scopes.contains("profile") || trust) && current.isExists()) {
                String tokenId = token.getTokenID().toString();
                URI uriPrefix = getURIPrefix(request);

                // Top call: fills profile:slaves:accounts with each slave's getData, keyed by the
                // slave's encoded sub. Slaves that no longer exist are unlinked through
                // removeManager. The recursive call passes current as master, so it takes the
                // slave branch below.
                if (master == null) {
                    Set<String> slaves = Idm2IdmHelper.getSlaves(identity);
                    res.put("profile:slaves", new HashMap<String, Object>());
                    ((HashMap<String, Object>) res.get("profile:slaves")).put("profile:slaves:accounts", new HashMap<String, Object>());
                    if (slaves.size() > 0) {
                        SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
                        for (String slave : slaves) {
                            AMIdentity slaveIdentity = IdUtils.getIdentity(atoken, slave);
                            if (slaveIdentity == null || !slaveIdentity.isExists()) {
                                Idm2IdmHelper.removeManager(identity, slave);
                            } else {
                                ((HashMap<String, Object>) ((HashMap<String, Object>) res.get("profile:slaves")).get("profile:slaves:accounts")).put(
                                    sub(slaveIdentity.getAttributes(sub.keySet())), getData(request, slaveIdentity, current));
                            }
                        }
                        try {
                            // The link signs in through the oauth2sso service with the current
                            // token ID, and the goto chain then switches to this identity in its
                            // realm. The inner goto is URL-encoded once more inside the outer one.
                            // It is built only when slaves exist.
                            res.put("login", uriPrefix.resolve("/amserver/UI/Login?service=oauth2sso&IDToken1=" + URLEncoder.encode(tokenId, "UTF-8")
                            + "&goto=".concat(URLEncoder.encode("/amserver/UI/Login?service=idp2idp".concat("&IDButton=switch&IDToken1=").concat(URLEncoder.encode(identity.getUniversalId(), "UTF-8"))
                            .concat("&org=").concat(URLEncoder.encode(DNMapper.orgNameToRealmName(identity.getRealm()), "UTF-8"))
                            .concat("&ForceAuth=true&goto="), "UTF-8")))
                            );
                        } catch (Exception e) {
                            logger.warn("{}", identity, e);
                        }
                    }

                    // For every realm in org2type, adds a login link keyed by its type so the user
                    // can link another account; slashes in the realm become %2F before the whole
                    // goto is encoded.
                    HashMap<String, URI> slavesAdd = new HashMap<String, URI>();
                    for (Map.Entry<String, String> o2t : Idm2Idm.org2type.entrySet()) {
                        try {
                            slavesAdd.put(o2t.getValue(), uriPrefix.resolve("/amserver/UI/Login?service=oauth2sso&IDToken1=" + URLEncoder.encode(tokenId, "UTF-8")
                                    + "&goto=".concat(URLEncoder.encode("/amserver/UI/Login?org=".concat(o2t.getKey().replace("/", "%2F")).concat("&ForceAuth=true&login_hint=&goto="), "UTF-8"))));
                        } catch (Exception e) {
                            logger.warn("{}", identity, e);
                        }
                    }
                    if (slavesAdd.size() > 0) {
                        ((HashMap<String, Object>) res.get("profile:slaves")).put("profile:slaves:add", slavesAdd);
                    }
                } else { //isSlave
                    // Slave call: adds links to switch to this slave or to delete the link to it.
                    try {
                        res.put("login", uriPrefix.resolve("/amserver/UI/Login?service=oauth2sso&IDToken1=" + URLEncoder.encode(tokenId, "UTF-8")
                                        + "&goto=".concat(URLEncoder.encode("/amserver/UI/Login?service=idp2idp"
                                        .concat("&IDButton=switch&IDToken1=").concat(URLEncoder.encode(current.getUniversalId(), "UTF-8"))
                                        .concat("&org=").concat(URLEncoder.encode(realm, "UTF-8"))
                                        .concat("&ForceAuth=true&goto="), "UTF-8"))));
                        res.put("delete", uriPrefix.resolve("/amserver/UI/Login?service=oauth2sso&IDToken1=" + URLEncoder.encode(tokenId, "UTF-8")
                                + "&goto=".concat(URLEncoder.encode("/amserver/UI/Login?service=idp2idp"
                                .concat("&IDButton=delete&IDToken1=").concat(URLEncoder.encode(current.getUniversalId(), "UTF-8"))
                                .concat("&ForceAuth=true&goto="), "UTF-8"))));
                    } catch (Exception e) {
                        logger.warn("{}", identity, e);
                    }
                }

                // Identities that reference this one and are not listed yet get an entry holding
                // only a delete link, keyed by universal ID. A RuntimeException here is logged so
                // the claims are still returned.
                if (master == null) try {
                    for (AMIdentity amIdentity : Idm2IdmHelper.getReferences(identity)) {
                        if (((HashMap<String, Object>) ((HashMap<String, Object>) res.get("profile:slaves")).get("profile:slaves:accounts")).get(amIdentity.getUniversalId()) == null) {
                            HashMap<String, Object> data = new HashMap<>();
                            try {
                                data.put("delete",getURIPrefix(request).resolve("/amserver/UI/Login?service=oauth2sso&IDToken1=" + URLEncoder.encode(tokenId, "UTF-8")
                                + "&goto=".concat(URLEncoder.encode("/amserver/UI/Login?service=idp2idp"
                                .concat("&IDButton=delete&IDToken1=").concat(URLEncoder.encode(amIdentity.getUniversalId(), "UTF-8"))
                                .concat("&ForceAuth=true&goto="), "UTF-8")))
                                );
                            } catch (Exception e) {
                                logger.warn("{}", amIdentity, e);
                            }
                            ((HashMap<String, Object>) ((HashMap<String, Object>) res.get("profile:slaves")).get("profile:slaves:accounts")).put(amIdentity.getUniversalId(), data);
                        }
                    }
                } catch (RuntimeException e) {
                    logger.warn("search manager {}", identity, e);
                }
            }
        }
        // When an extension is registered, its result replaces the map at every level of the
        // recursion.
        OAuth2Extension ext = OAuth2ExtensionHolder.getExtenstion();
        if (ext != null) {
            return ext.enrichProfileData(res, request, current, master);
        }

        return res;
    }

    public URI getURIPrefix(HttpServletRequest request) {
        try {
            return new URI(request.getScheme().concat("://").concat(request.getServerName()).concat(request.getServerPort() > 0 ? ":".concat("" + (request.getServerPort() == 443 ? 443 : request.getServerPort())) : "").concat(request.getRequestURI()));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared JSON mapper set up in the static block below; toString, fromString and testOnRAW all
     * depend on it.
     */
    static ObjectMapper mapper;

    /**
     * Parses the text as JSON and falls back to the original string. Example: "abc" comes back
     * unchanged, while "true" or a string of digits comes back as a Boolean or a number.
     */
    Object testOnRAW(String value) {
        try {
            return mapper.readValue(value, Object.class);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Intersects requested scopes with allowed ones by case-sensitive prefix in both directions,
     * after fixOldScope edits needs. Example: need profile with allow profile:name gives
     * profile:name, and need profile:name:first with allow profile gives profile:name:first. Empty
     * needs takes the allowed set, and empty or null allows takes the needs.
     */
    static Set<String> checkScope(Set<String> needs, Set<String> allows) {
        Set<String> res = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        fixOldScope(needs);

        if (needs == null || needs.isEmpty()) {
            if (allows != null) res.addAll(allows); //default scope
        } else if (allows == null || allows.isEmpty()) {
            res.addAll(needs); //nolimit
        } else {
            for (String need : needs) {
                for (String allow : allows) {
                    if (need.startsWith(allow)) {
                        res.add(need);
                    } else if (allow.startsWith(need)) {
                        res.add(allow);
                    }
                }
            }
        }

        // sub is added in every case, so the result is never empty.
        res.add("sub"); //always sub

        return res;
    }

    /**
     * Checked against OAuth2.acr_values in auth(). When it is non-empty, the subject becomes a
     * pairwise UUID and openid requests must carry a nonce.
     */
    public Set<String> acr_values = new HashSet<>(1);
    /**
     * Authentication time in milliseconds; the source of iat and auth_time.
     */
    public Long a;

    /**
     * Validates an authorize request and fills the grant's request-side fields; the checks run in
     * the order shown, and the first failure throws.
     */
    public void auth(OAuth2Auth lm) throws invalid_request, unsupported_response_type, unauthorized_client, AuthLoginException {
        HttpServletRequest request = lm.getHttpServletRequest();
        st = request.getParameter("state");
        cid = request.getParameter("correlation_id");
        if (StringUtils.isBlank(request.getParameter("redirect_uri"))) throw new invalid_request(lm, "redirect_uri is invalid");
        URL url;
        try {
            url = getURL(request.getParameter("redirect_uri"));
        } catch (MalformedURLException e) {
            throw new invalid_request(lm, "redirect_uri is invalid");
        }
        ru = MessageFormat.format("{0}{1}state={2}{3}", url.toString(), url.getQuery() == null ? "?" : "&", OAuth2Auth.uriencode(st),
                StringUtils.isBlank(cid) ? "" : MessageFormat.format("&correlation_id={0}", OAuth2Auth.uriencode(cid))
        );
        client_id client = new client_id(lm, request.getParameter("client_id"));
        if (client.identity == null) throw new invalid_request(lm, "client_id is invalid");
        String successURL = client.getSuccessURL();
        try {
            if (!StringUtils.isBlank(successURL) && (!StringUtils.startsWith(url.toString(), getURL(successURL).toString()) || !StringUtils.equalsIgnoreCase(url.getAuthority(), getURL(successURL).getAuthority()))) {
                throw new invalid_request(lm, "redirect_uri is invalid");
            }
        } catch (MalformedURLException e) {
            throw new invalid_request(lm, "redirect_uri is invalid");
        }
        appName = client.getName();
        aud = client.getAud();
        bid = client.getBid();

        // The result parameter values 0, 1 and 3 are turned into the errors shown; any other value
        // passes.
        if ("0".equalsIgnoreCase(request.getParameter("result"))) throw new access_denied(lm, "The client is not authorized to request an authorization code");
        if ("1".equalsIgnoreCase(request.getParameter("result"))) throw new invalid_request(lm, "Invalid value for login_hint or login_hint_token");
        if ("3".equalsIgnoreCase(request.getParameter("result"))) throw new invalid_request(lm, "Unable to negotiate authentication level by acr_values");

        // A version, when given, must be a supported one and also requires acr_values.
        if (StringUtils.isNotBlank(request.getParameter("version")) && !OAuth2.version.contains(request.getParameter("version"))) throw new invalid_request(lm, "MANDATORY parameter version is missing / invalid");
        if (StringUtils.isNotBlank(request.getParameter("version")) && StringUtils.isBlank(request.getParameter("acr_values"))) throw new invalid_request(lm, "MANDATORY parameter acr_values is missing / invalid");

        if (StringUtils.isNotBlank(request.getParameter("acr_values"))) {
            // Every space-separated acr value must be supported before any of them is kept.
            if (!OAuth2.acr_values.containsAll(Arrays.asList(request.getParameter("acr_values").split(" ")))) throw new invalid_request(lm, "MANDATORY parameter acr_values is missing / invalid");
            acr_values.addAll(Arrays.asList(request.getParameter("acr_values").split(" ")));
        }

        if (StringUtils.isBlank(st)) throw new invalid_request(lm, "RECOMMENDED parameter state is invalid");
        if (!StringUtils.equalsIgnoreCase(request.getParameter("response_type"), "code")) throw new invalid_request(lm, "MANDATORY parameter response_type is missing or value is invalid");
        // Any value that contains offline or online passes this check; the line after selects
        // offline only on an exact, case-insensitive match.
        if (request.getParameter("access_type") != null && !StringUtils.containsAny(request.getParameter("access_type"), "offline", "online")) throw new invalid_request(lm, "OPTIONAL parameter access_type invalid");

        act = StringUtils.equalsIgnoreCase(request.getParameter("access_type"), "offline") ? access_type.offline : access_type.online;

        // A challenge with no method defaults to plain; when the module's PKCE option is on, a
        // missing challenge is rejected.
        code_challenge = request.getParameter("code_challenge");
        if (code_challenge != null) {
          if ("S256".equalsIgnoreCase(request.getParameter("code_challenge_method"))) {
            code_challenge_method = Permission.code_challenge_methods.S256;
          } else if ("plain".equalsIgnoreCase(request.getParameter("code_challenge_method")) || request.getParameter("code_challenge_method") == null) {
            code_challenge_method = Permission.code_challenge_methods.plain;
          } else {
            throw new invalid_request(lm, "PKCE code_challenge_method invalid");
          }
        } else if (CollectionHelper.getBooleanMapAttr(lm.options, "ru.org.dalbemex.auth.modules.OAuth2Auth.PKCE", false)) {
          throw new invalid_request(lm, "MANDATORY parameter code_challenge is missing");
        }

        if (StringUtils.isBlank(request.getParameter("scope"))) throw new invalid_request(lm, "MANDATORY parameter scope is missing");
        // A nonce is required only when the scope contains openid and acr_values is given.
        if (StringUtils.contains(request.getParameter("scope"), "openid") && StringUtils.isBlank(request.getParameter("nonce")) && !StringUtils.isBlank(request.getParameter("acr_values"))) {
            if (!StringUtils.isBlank(request.getParameter("acr_values"))) throw new invalid_request(lm, "MANDATORY parameter nonce is missing (or) invalid.");
        }

        nonce = request.getParameter("nonce");
        lh = request.getParameter("login_hint");

        if (client.identity != null) {
            // Splits the requested scope on comma or space and limits it to what the client is
            // allowed.
            sc = Permission.checkScope(new HashSet<String>(Arrays.asList(request.getParameter("scope").split(",| "))), getRestrictScope(client.identity));
        }
        Set<String> trustedPublishers = (Set<String>) lm.options.get("ru.org.dalbemex.auth.modules.OAuth2Auth.pub.trusted");

        // No option means untrusted, an empty option trusts every client, and otherwise the client
        // owner's name must be in the list.
        trust = trustedPublishers != null && (trustedPublishers.size() == 0 || trustedPublishers.contains(client.getOwnerName()));
    }

    /**
     * Builds a grant without a consent dialog, for token requests whose code session holds no
     * stored grant. Only trusted clients pass. It binds the code session's identity, or the client
     * identity when there is no code session, and is offline only when a code session exists and
     * access_type=offline.
     */
    public Permission(OAuth2Token lm) throws invalid_request, unsupported_response_type, unauthorized_client, AuthLoginException {
        HttpServletRequest request = lm.getHttpServletRequest();

        act = lm.codeSession == null ||!StringUtils.equalsIgnoreCase(request.getParameter("access_type"), "offline") ? access_type.online : access_type.offline;

        try {
            client_id client = new client_id(lm, getClientId(request));
            if (client.identity != null) {
                sc = Permission.checkScope(new HashSet<String>(Arrays.asList(request.getParameter("scope") == null ? new String[0] : request.getParameter("scope").split(",| "))), getRestrictScope(client.identity));
            }
            appName = client.getName();
            aud = client.getAud();

            // org must be set before getOAuth2AuthOptions(), which reads the configuration of that
            // realm and caches it.
            org = lm.codeSession == null ? client.getIdentity().getRealm() : lm.codeSession.getPropertyWithoutValidation("Organization");
            service = lm.codeSession != null ? lm.codeSession.getPropertyWithoutValidation("Service") : null;

            Set<String> trustedPublishers = getOAuth2AuthOptions().get("ru.org.dalbemex.auth.modules.OAuth2Auth.pub.trusted");

        trust = trustedPublishers != null && (trustedPublishers.contains(client.getOwnerName()) || trustedPublishers.size() == 0);
        if (!trust) throw new invalid_request(lm, "untrusted client_id: cannot use without accept dialog");

        SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        accept(lm, (lm.codeSession == null ? client.getIdentity() : IdUtils.getIdentity(atoken, lm.codeSession.getPropertyWithoutValidation("sun.am.UniversalIdentifier"))), getOAuth2AuthOptions().get("ru.org.dalbemex.auth.modules.OAuth2Auth.sub"));
        } catch (SSOException | IdRepoException e) {
            throw new invalid_client(lm, "server error: " + e.getMessage());
        }
    }

    static URL getURL(String url) throws MalformedURLException {
        return new URL(
        StringUtils.startsWithIgnoreCase(url, "urn:ietf:wg:oauth:2.0:oob") ? MessageFormat.format("{0}{1}", "http://", StringUtils.replace(url, ":", "." )) : url);
    }

    /**
     * Consent can be skipped for trusted clients, for a scope of only sub, or in test mode when
     * the trust scope was requested.
     */
    public boolean ignoreAccept() {
        return trust || (sc.size() == 1 && sc.contains("sub")) || (Version.isTest() && sc.contains("trust"));
    }

    /**
     * Binds the grant to who: identity, dn, realm and the sub attributes named by subFields. An
     * identity that does not exist falls back to its name as uid. It also records the client name
     * in the user session and builds the Session record with client name and user agent.
     */
    void accept(AMLoginModule lm, AMIdentity who, Set<String> subFields) throws SSOException, IdRepoException, AuthLoginException {
        identity = who;
        dn = who.getUniversalId();
        org = who.getRealm();
        if (who.isExists()) {
            sub.putAll(who.getAttributes(subFields));
        } else {
            sub.put("uid", new HashSet<>(Arrays.asList(who.getName())));
        }
        lm.setUserSessionProperty("am.protected.oauth2.client_name", getApplication());

        s = new Session(lm.getHttpServletRequest(), lm.getHttpServletResponse());
        s.extra.put(client_name.class.getName(), getApplication());
        s.extra.put(UserAgent.class.getName(), lm.getHttpServletRequest().getHeader("user-agent"));
    }

    /**
     * Defaults to creation time; access_token() moves it one hour ahead before issuing.
     */
    public Long exp = System.currentTimeMillis();


    static ServiceLocator serviceLocator;

    static ScopeProvider scopeProvider;

    static IdentityApplicationMapper identityAppMapper;

    /**
     * Attribute names from a comma-separated system property; their values move to the new
     * identity when an old refresh token is destroyed on refresh.
     */
    static final Set<String> copyAttrNames;



    public static access_token_SSOTokenListener acListener;

    /**
     * Sort key when the token limit picks refresh tokens and sessions to drop; a null value sorts
     * first.
     */
    public Long ac;

    /**
     * Runs after the user logs in. It sets a, binds the identity from the user token, then copies
     * service, modules and level before toString() serializes the grant. It then opens a
     * short-lived internal session that holds the serialized grant; that session's ID is the code.
     */
    public void accept(OAuth2Auth lm) throws SSOException, AuthLoginException, IdRepoException {
        a = System.currentTimeMillis(); //force replace auth_time

        SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());

        accept(lm, IdUtils.getIdentity(atoken, lm.userToken.getProperty("sun.am.UniversalIdentifier")), (Set<String>)lm.options.get("ru.org.dalbemex.auth.modules.OAuth2Auth.sub"));

        this.service = lm.userToken.getProperty("Service", true);
        this.modules = lm.userToken.getProperty("AuthType", true);
        this.level = lm.userToken.getAuthLevel();

        lm.setUserSessionProperty("am.protected.oauth2.client_name", getApplication());
        s = new Session(lm.getHttpServletRequest(), lm.getHttpServletResponse());
        s.extra.put(client_name.class.getName(), getApplication());
        s.extra.put(UserAgent.class.getName(), lm.getHttpServletRequest().getHeader("user-agent"));

        // Marks the code session's client ID. Example: "id=alice,ou=user" becomes
        // "id=oauth2-alice,ou=user"; every occurrence of "id=" is rewritten.
        String uid = lm.userToken.getPrincipal().getName().replace("id=", "id=".concat("oauth2-"));
        SessionService ss = InjectorHolder.getInstance(SessionService.class);
        InternalSession is = ss.newInternalSession(lm.ls.getOrgDN(), false);
        is.setClientID(uid);
        is.setClientDomain(lm.ls.getOrgDN());
        is.putProperty("sun.am.UniversalIdentifier", uid);
        is.putProperty("am.protected.oauth2.accept", toString());
        // Small caching, idle and session limits make the code expire soon if it is never
        // exchanged.
        is.setMaxCachingTime(4L);
        is.setMaxIdleTime(5L);
        is.setMaxSessionTime(6L);
        is.setType(SessionType.USER);
        is.putProperty("Host", lm.ls.getClient());
        is.activate(uid);
        InjectorHolder.getInstance(AuthenticationSessionStore.class).promoteSession(is.getID());
        // For the out-of-band redirect, the code, state and correlation_id are shown by a page
        // instead of sent through a redirect.
        if (StringUtils.containsIgnoreCase(ru, "urn.ietf.wg.oauth.2.0.oob")) {
            lm.getHttpServletRequest().setAttribute("ru.org.dalbemex.auth.modules.OAuth2Auth.result", MessageFormat.format("Success code={0}&state={1}&correlation_id={2}", is.getID().toString(), st, cid));
            lm.getHttpServletRequest().setAttribute("PostProcessLoginSuccessURL", MessageFormat.format("{0}?forward=true", UIRequestWrapper.getDefaultFileName(lm.getHttpServletRequest(), "urn-ietf-wg-oauth-2.0-oob.jsp")));
        } else {
            // Otherwise the browser goes to ru with the URL-encoded code appended; it is set in
            // both the login module and the login state.
            lm.setLoginSuccessURL(MessageFormat.format("{0}&code={1}", ru, OAuth2Auth.uriencode(is.getID().toString())));
            lm.ls.setSuccessLoginURL(MessageFormat.format("{0}&code={1}", ru, OAuth2Auth.uriencode(is.getID().toString())));
        }
        lm.getHttpServletRequest().setAttribute("ru.org.dalbemex.auth.modules.OAuth2Auth.app", getApplication());

        logger.info("{}", is);
        Stat.auth(lm.userToken, this);
    }

    /**
     * Scope descriptions with case-insensitive duplicates removed, sorted.
     */
    public ArrayList<String> getSubjects() {
        Set<String> res = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        res.addAll(getSubjectsMap(false).values());

        return new ArrayList(res);
    }

    /**
     * Maps each granted scope to its description from ScopeProvider, using exact key matches or,
     * when exactMatch is false, prefix matches as well; offline adds its own entry, which
     * ScopeProvider must define. The fixed descriptions apply only when getScope() is empty.
     */
    public Map<String, String> getSubjectsMap(boolean exactMatch) {
        Map<String, String> res = new LinkedHashMap<String, String>();
        Set<String> scopes = getScope();
        if (CollectionUtils.isNotEmpty(scopes)) {
            for (String scope : scopes) {
                for (Map.Entry<String, Scope> scopeInfo : scopeProvider.getScopeList().entrySet()) {
                    if (StringUtils.equals(scopeInfo.getKey(), scope) || !exactMatch && StringUtils.startsWithIgnoreCase(scopeInfo.getKey(), scope)) {
                        res.put(scopeInfo.getKey(), scopeInfo.getValue().getDescription());
                    }
                }
            }
            if (access_type.offline.equals(act)) {
                res.put("offline", scopeProvider.getScopeList().get("offline").getDescription());
            }
        } else {
            res.put("profile", "Данные о владельце (ФИО или название организации, дата рождения, предпочтения и персональные предложения);");
            res.put("mobile", "Данные об услугах связи (номер телефона, номер личного счета, баланс лицевого счета, информация участника в программе «Клуб Привилегий», список услуг мобильной связи, список услуг передачи данных, тарифный план).");
            if (access_type.offline.equals(act)) res.put("offline", "Доступ к данным запрашивается на неограниченный срок");
        }
        return res;
    }

    public String getApplication() {
        return appName;
    }


    /**
     * Looks in three places, first match wins: the client_id parameter, then the user part of a
     * Basic Authorization header, then the current session's property. Example: "Basic " plus
     * base64 of "app:secret" yields "app".
     */
    public static String getClientId(HttpServletRequest request) {
        if (request.getParameter("client_id") != null ) {
            return request.getParameter("client_id");
        }

        String authorization = request.getHeader("Authorization");
        if (StringUtils.startsWithIgnoreCase(authorization, "Basic ")) {
            String[] values;
            try {
                // The limit of 2 keeps a secret that contains colons in one piece; the bytes are
                // decoded with the default charset.
                values = new String(Base64.decodeBase64(authorization.replaceFirst("Basic\\s+", ""))).split(":", 2);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (values.length > 0)  {
                return values[0];
            }
        }

        if (Authentificate.getToken(request) != null) try {
            return Authentificate.getToken(request).getProperty("am.protected.oauth2.client_id", true);
        } catch (SSOException e) {
            return null;
        }
        return null;
    }

    /**
     * The client_secret parameter, or the part after the first colon of a Basic header; with no
     * colon the result is null.
     */
    public static String getClientSecret(HttpServletRequest request) {
        if (request.getParameter("client_secret") != null) {
            return request.getParameter("client_secret");
        }

        String authorization = request.getHeader("Authorization");
        if (StringUtils.startsWithIgnoreCase(authorization, "Basic ")) {
            final String[] values = new String(Base64.decodeBase64(authorization.replaceFirst("Basic\\s+", ""))).split(":", 2);
            if (values.length > 1) {
                return values[1];
            }
        }
        return null;
    }

    /**
     * Token endpoint for the authorization_code, refresh_token and client_credentials grants. It
     * rebuilds and checks the grant, issues an access token as a request attribute, and may add a
     * refresh token and an id_token. It then enforces the per-identity limit and returns a
     * principal named by a SHA-256 hex string.
     */
    public static OAuth2Principal access_token(OAuth2Token lm) throws invalid_request, AuthLoginException {
        HttpServletRequest request = lm.getHttpServletRequest();

        try {
            if (StringUtils.isBlank(getClientId(request))) throw new invalid_client(lm, "MANDATORY parameter client_id is missing");


            final Permission permission;
            refresh_token refreshToken = null;
            Map<String, Set<String>> copyAttrs = null;

            if (StringUtils.isBlank(request.getParameter("grant_type"))) throw new unsupported_grant_type(lm, "Request was missing the 'grant_type' parameter.");

            if (StringUtils.equalsIgnoreCase(request.getParameter("grant_type"), "authorization_code")) {

                if (StringUtils.isBlank(request.getParameter("code"))) throw new invalid_request(lm, "MANDATORY parameter code is missing");

                // The code is an internal session ID. A SessionException raised from here on is
                // reported as a second use of the code.
                SessionID sid = new SessionID(request.getParameter("code"));

                lm.codeSession = com.iplanet.dpro.session.Session.getSession(sid);
                // Unless the system property turns it off, the client address recorded when the
                // code was issued is used again.
                if (lm.codeSession != null && SystemProperties.getAsBoolean(access_token.class.getName().concat(".ipFromCode"), true)) lm.ls.setClient(lm.codeSession.getPropertyWithoutValidation("Host"));

                String data = lm.codeSession.getPropertyWithoutValidation("am.protected.oauth2.accept");

                if (StringUtils.isNoneBlank(data)) {
                    logger.info("found code: {}", data);
                    permission = fromString(data);

                    if (StringUtils.isBlank(request.getParameter("redirect_uri"))) throw new invalid_request(lm, "MANDATORY parameter redirect_uri is missing");
                    URL url = null;
                    try {
                        url = getURL(request.getParameter("redirect_uri"));
                    } catch (MalformedURLException e) {
                        throw new invalid_client(lm, "redirect_uri is incorrect");
                    }
                    if (!StringUtils.startsWith(permission.ru, url.toString())) throw new invalid_client(lm, "redirect_uri changed");
                    if (permission.code_challenge != null) {
                        if (StringUtils.isEmpty(request.getParameter("code_verifier"))) throw new invalid_grant(lm, "code_verifier is missing");
                        if (permission.code_challenge_method.equals(code_challenge_methods.plain) && !StringUtils.equals(permission.code_challenge, request.getParameter("code_verifier"))) {
                            throw new invalid_grant(lm, "code_verifier incorrect");
                        }
                        if (permission.code_challenge_method.equals(code_challenge_methods.S256) && !StringUtils.equals(permission.code_challenge, Base64url.encode(MessageDigest.getInstance("SHA-256")
                                .digest(request.getParameter("code_verifier").getBytes(StandardCharsets.US_ASCII))))) {
                            throw new invalid_grant(lm, "code_verifier incorrect");
                        }
                    }
                } else {
                    // A code session without a stored grant takes the trusted-client path, with a
                    // fresh authentication time and the client name taken from the current
                    // session.
                    permission = new Permission(lm);
                    permission.a = System.currentTimeMillis(); // force set auth time
                    if (Authentificate.getToken(request) != null) {
                        permission.appName = Authentificate.getToken(request).getProperty("am.protected.oauth2.client_name", true);
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(request.getParameter("grant_type"), "refresh_token")) {
                // The grant comes from the validated refresh token. With the replace option, one
                // of two things happens. The old token can be destroyed and nulled so a new one is
                // issued below, with its listed attributes saved first. Otherwise updatePassword
                // is called and the token is kept.
                refreshToken = new refresh_token(lm, request.getParameter("refresh_token"), getClientId(request));
                permission = refreshToken.getPermission();

                if (CollectionHelper.getBooleanMapAttr(lm.options,  "ru.org.dalbemex.auth.modules.OAuth2Token.refresh_token.replace", false)) {
                    if (!SystemProperties.getAsBoolean(refresh_token.class.getName() + ".password", true)) {
                        if (!copyAttrNames.isEmpty()) copyAttrs = refreshToken.getIdentity().getAttributes(copyAttrNames);
                        try { refreshToken.destroy(refresh_token.DestroyReason.ISSUE_NEW, request); } catch (invalid_grant ignored) { }
                        refreshToken = null;
                    } else {
                        refreshToken.updatePassword();
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(request.getParameter("grant_type"), "client_credentials")) {
                // client_credentials has no user grant; it returns early below.
                permission = null;
            } else {
                throw new unsupported_grant_type(lm, "unknown grant_type");
            }

            // The authenticating client must be the one the grant was issued to.
            if (permission != null && !StringUtils.equals(getClientId(request), permission.aud)) throw new invalid_client(lm, "client_id changed");

            client_id client = new client_id(lm, getClientId(request), getClientSecret(request), (!StringUtils.equalsIgnoreCase(request.getParameter("grant_type"), "client_credentials")));

            if (StringUtils.equalsIgnoreCase(request.getParameter("grant_type"), "client_credentials")) {
                access_token accessToken = new access_token(lm.getHttpServletRequest(), client);
                request.setAttribute(access_token.class.getName(), accessToken);
                // client_credentials returns no principal; the caller reads the token from the
                // request attribute.
                return null;
            }

            client.logout();

            permission.appName = client.getAppName();

            OAuth2Extension ext = OAuth2ExtensionHolder.getExtenstion();
            if (ext != null) {
                ext.enrichPermission(permission, request);
            }

            // Access tokens live one hour from now.
            permission.exp = System.currentTimeMillis() + 3600 * 1000;
            access_token accessToken = new access_token(lm, permission);
            request.setAttribute(access_token.class.getName(), accessToken);
            // A new refresh token is created only for offline grants with an existing identity,
            // when none was kept from the request.
            if (access_type.offline.equals(permission.act) && refreshToken == null && permission.getIdentity().isExists()) {
                refreshToken = new refresh_token(lm, permission);
            }
            if (refreshToken != null) {
                accessToken.refresh_token = refreshToken.toClient();

                lm.setUserSessionProperty("am.protected.oauth2.refresh_token", refreshToken.getUID());
            }

            // ограничить выдачу токенов на приложение/клиента.
            try {
                // An absent or zero max_per_app disables the limit; a value that is not a number
                // is logged, and the limit is skipped.
                Integer maxToken = Integer.parseInt(CollectionHelper.getMapAttr(permission.getOAuth2AuthOptions(),  "ru.org.dalbemex.auth.modules.OAuth2Auth.max_per_app", "0"));

                if (maxToken > 0 && permission.getIdentity().isExists()) {
                    Boolean ignoreApp = CollectionHelper.getBooleanMapAttr(permission.getOAuth2AuthOptions(), "ru.org.dalbemex.auth.modules.OAuth2Auth.max_per_app.ignore_app", false);

                    // Access-token sessions of this identity, each with the refresh token UID it
                    // is tied to, if any.
                    Map<com.iplanet.dpro.session.Session, String> sessionToRefreshToken = OAuth2.getAccessTokens(permission.getIdentity());
                    Map<com.iplanet.dpro.session.Session, Long> activeAccessTokens = new HashMap<>();
                    for (com.iplanet.dpro.session.Session session: sessionToRefreshToken.keySet()) {
                        try {
                            if (session.getProperty("am.protected.oauth2.accept") != null) {
                                Permission stored = fromString(session.getProperty("am.protected.oauth2.accept"));
                                if (!ignoreApp && !StringUtils.equals(stored.getApplication(), permission.getApplication())) {
                                    continue;
                                }
                                activeAccessTokens.put(session, stored.ac);
                            }
                        } catch (Throwable e) {
                            logger.warn("error get property", e);
                        }
                    }

                    // Collects refresh tokens that are not the current one and not tied to a live
                    // session, for the same application unless ignoreApp is set, keyed to ac for
                    // ordering.
                    Map<refresh_token, Long> activeRefreshTokens = new HashMap<>();
                    for (refresh_token rt: OAuth2.getRefreshTokens(permission.getIdentity())) {
                        if (!rt.equals(refreshToken) && !sessionToRefreshToken.containsValue(rt.getUID())) try {
                            Permission stored = rt.getPermission();
                            if (!ignoreApp && !StringUtils.equals(stored.getApplication(), permission.getApplication())) {
                                continue;
                            }
                            activeRefreshTokens.put(rt, stored.ac);
                        } catch (Throwable e) {
                            logger.warn("error get property", e);
                        }
                    }

                    if (ext != null) {
                        ext.cleanupRefreshToken(activeRefreshTokens, sessionToRefreshToken, refreshToken, accessToken, maxToken, request);
                    }

                    // Ordered by ac from low to high with nulls first, unless the extension
                    // supplies its own order.
                    activeRefreshTokens = crunchifySortMapRefreshToken(activeRefreshTokens, accessToken);

                    // Drops refresh tokens from the front while the total is over the limit,
                    // together with the sessions tied to them. Example: max 3, two free refresh
                    // tokens, one session and a current refresh token give 2+1+1=4, so one token
                    // goes; 1+1+1=3 stops.
                    while (activeRefreshTokens.size() > 0 && (activeRefreshTokens.size() + sessionToRefreshToken.size() + (refreshToken != null ? 1 : 0) > maxToken)) {
                        refresh_token rt = activeRefreshTokens.keySet().iterator().next();
                        try {
                            rt.destroy(refresh_token.DestroyReason.LIMIT_REACHED, request);
                        } catch (Throwable ignored) {
                        } finally {
                            // Removing the entry even when destroy fails keeps the loop moving.
                            activeRefreshTokens.remove(rt);
                        }
                        for (Map.Entry<com.iplanet.dpro.session.Session, String> entry : new HashMap<com.iplanet.dpro.session.Session, String>(sessionToRefreshToken).entrySet()) {
                            if (StringUtils.equals(entry.getValue(), rt.getUID())) {
                                try {
                                    OAuth2.destroy(entry.getKey());
                                } finally {
                                    sessionToRefreshToken.remove(entry.getKey());
                                }
                            }
                        }
                    }

                    sessionToRefreshToken = crunchifySortMapSessionRefreshToken(sessionToRefreshToken, accessToken);
                    // Drops sessions from the front while their count reaches the limit. The
                    // session of the new access token is only taken out of the count, never
                    // destroyed; every other one loses its linked refresh token as well.
                    while (sessionToRefreshToken.size() >= maxToken) {
                        Map.Entry<com.iplanet.dpro.session.Session, String> entry = sessionToRefreshToken.entrySet().iterator().next();

                        if (StringUtils.equals(entry.getKey().getSessionID().toString(), accessToken.access_token)) {
                            sessionToRefreshToken.remove(entry.getKey()); // the token just issued stays, and is not counted
                            continue;
                        }
                        if (entry.getValue() != null) {
                            try {
                                new refresh_token(entry.getValue()).destroy(refresh_token.DestroyReason.LIMIT_REACHED, request);
                            } catch (Throwable ignored) {
                            }
                        }
                        try {
                            OAuth2.destroy(entry.getKey());
                        } finally {
                            sessionToRefreshToken.remove(entry.getKey());
                        }
                    }
                }
            } catch (NumberFormatException e) {
                logger.error("error in ru.org.dalbemex.auth.modules.OAuth2Auth.max_per_app {}", permission.getOAuth2AuthOptions(), e);
            }

            if (permission.getIdentity().isExists()) {
                if (!StringUtils.equalsIgnoreCase(request.getParameter("grant_type"), "client_credentials")) {
                    lm.setUserSessionProperty("am.protected.oauth2.uid", permission.getIdentity().getUniversalId());
                }
                // The copied attributes are written to the identity of the refresh token issued in
                // this request.
                if (copyAttrs != null) {
                    AMIdentity id = refreshToken.getIdentity();
                    id.setAttributes(copyAttrs);
                    id.store();
                }
            }

            // For openid, the current login session becomes a user session for getUid() and is
            // promoted before the id_token is built from its SSO token.
            if (permission.sc != null && permission.sc.contains("openid")) {
                String userDN = lm.ls.getUserDN(new AMIdentity(null, permission.getUid(), IdType.USER, lm.ls.getOrgDN(), null));
                InternalSession is = lm.ls.getSession();
                is.setClientID(permission.getUid());
                is.setClientDomain(lm.ls.getOrgDN());
                is.putProperty("sun.am.UniversalIdentifier", userDN);
                is.setMaxCachingTime(lm.ls.getCacheTime());
                is.setMaxIdleTime(lm.ls.getIdleTime());
                is.setMaxSessionTime(lm.ls.getMaxSession());
                is.putProperty("Host", lm.ls.getClient());
                is.setType(SessionType.USER);

                is.activate(userDN);
                InjectorHolder.getInstance(AuthenticationSessionStore.class).promoteSession(new SessionID(lm.getSessionId()));
                accessToken.id_token = OAuth2.convertToken(SSOTokenManager.getInstance().createSSOToken(lm.getSessionId()), permission);
            }

            Stat.token(lm.getSessionId(), permission);

            //Destroy code
            if (lm.codeSession != null) lm.codeSession.logout();

            // Hashing keeps the principal name stable for the grant without exposing the subject.
            String uid = Hashing.sha256().hashString(refreshToken == null ? permission.getUid() : refreshToken.getUID(), StandardCharsets.UTF_8).toString();
            return new OAuth2Principal(uid);
        } catch (SessionException e) {
            throw new invalid_request(lm, "Reject second use of authorization code ");
        } catch (IOException e) {
            throw new invalid_grant(lm, "server error: " + e.toString());
        } catch (error e) {
            throw e;
        } catch (Throwable e) {
            logger.error("error in {}", Dump.toString(request), e);
            throw new invalid_request(lm, "unsupported authorization code");
        }
    }


    /**
     * Serializes the public fields only, since getter detection is off and null values are left
     * out; returns null if serialization fails.
     */
    @Override
    public String toString() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Unknown properties are ignored, so stored JSON that carries extra fields still loads.
     */
    public static Permission fromString(String data) throws IOException {
        return mapper.readValue(data, Permission.class);
    }


    /**
     * Filled on first use from the realm in org; it is package-private, so it stays out of the
     * serialized form.
     */
    final Map<String, Set<String>> oauth2AuthOptions = new HashMap<>();

    /**
     * Reads the attributes of the first subconfiguration of the realm's OAuth2 auth service and
     * keeps them for this instance. With no subconfiguration it throws. An empty result is read
     * again on the next call.
     */
    public Map<String, Set<String>> getOAuth2AuthOptions() {
        if (oauth2AuthOptions.isEmpty()) {
            try {
                OrganizationConfigManager ocm = AuthD.getAuth().getOrgConfigManager(org);
                ServiceConfig serviceConfig = ocm.getServiceConfig("sunAMAuthOAuth2AuthService");
                if (serviceConfig.getSubConfigNames().isEmpty()) {
                    throw new RuntimeException("oauth2auth disabled for " + org);
                }
                oauth2AuthOptions.putAll(
                        serviceConfig.
                                getSubConfig(serviceConfig.getSubConfigNames().iterator().next()).
                                getAttributes()
                );
            } catch (SMSException | SSOException e) {
                throw new RuntimeException("getOAuth2AuthOptions", e);
            }
        }
        return oauth2AuthOptions;
    }


    /**
     * The extension may supply the order; otherwise entries are sorted by ac.
     */
    static <V extends Comparable<? super V>> Map<refresh_token, Long> crunchifySortMapRefreshToken(Map<refresh_token, Long> mapToSort, access_token currentAccessToken) {

        OAuth2Extension ext = OAuth2ExtensionHolder.getExtenstion();
        if (ext != null) {
            return ext.sortMapRefreshToken(mapToSort, currentAccessToken);
        }

        return crunchifySortMap(mapToSort);
    }

    static <V extends Comparable<? super V>> Map<com.iplanet.dpro.session.Session, String> crunchifySortMapSessionRefreshToken(Map<com.iplanet.dpro.session.Session, String> mapToSort, access_token currentAccessToken) {

        OAuth2Extension ext = OAuth2ExtensionHolder.getExtenstion();
        if (ext != null) {
            return ext.sortMapSessionRefreshToken(mapToSort, currentAccessToken);
        }

        return crunchifySortMap(mapToSort);
    }

    /**
     * Stable sort by value from low to high, with nulls first, into a LinkedHashMap that keeps the
     * order. Example: {a=5, b=null, c=2} gives b, c, a.
     */
    static <K, V extends Comparable<? super V>> Map<K, V> crunchifySortMap(Map<K, V> mapToSort) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(mapToSort.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {

            @Override
            public int compare(Map.Entry<K, V> entry1, Map.Entry<K, V> entry2) {
                if (entry1.getValue() == null) {
                    return entry2.getValue() == null ? 0 : -1;
                }
                if (entry2.getValue() == null) {
                    return 1;
                }
                return entry1.getValue().compareTo(entry2.getValue());
            }
        });

        Map<K, V> sortedCrunchifyMap = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            sortedCrunchifyMap.put(entry.getKey(), entry.getValue());
        }
        return sortedCrunchifyMap;
    }

    static  {
        // Runs after the scope2repo block, in source order. It binds the services that supply
        // ScopeProvider for getSubjectsMap() and sets the final copyAttrNames.
        serviceLocator = ServiceLocatorUtilities.bind(new DependencyBinder());

        scopeProvider = serviceLocator.getService(ScopeProvider.class);
        identityAppMapper = serviceLocator.getService(IdentityApplicationMapper.class);


        copyAttrNames = SystemProperties.getAsSet(Permission.class.getPackage().getName().concat(".copy-attr-names"), ",");
        acListener = new access_token_SSOTokenListener();

        // The mapper skips unknown properties on read and leaves out nulls on write. With getters
        // off, serialization sees only the public fields.
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }
}
