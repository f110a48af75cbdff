/*
 * Serves an OAuth 2.0 and OpenID Connect provider as JAX-RS resources on top of the OpenAM session
 * and identity services. It exposes discovery and signing-key documents, the authorization and
 * token endpoints, userinfo and a data API, and endpoints that list, show the history of and
 * revoke a user's tokens. The auth and token endpoints issue nothing themselves: they forward the
 * request to the /UI/Login chain for a configured service, and the token endpoint then reads the
 * resulting access_token from a request attribute. A shared Guava cache answers repeat
 * client_credentials and refresh_token calls without a new login. Protected endpoints resolve the
 * caller's SSOToken through Authentificate, read the accepted Permission from the session property
 * am.protected.oauth2.accept, and answer 401 or 403 before doing any work, while listing and
 * revocation share getMasterUUID, getAccessTokens and getRefreshTokens so both see the same
 * sessions and refresh tokens for an identity.
 */
package ru.org.dalbemex.oauth.v2.jaxrs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.Hashing;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.dpro.session.Session;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.services.util.Crypt;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdUtils;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.shared.DateUtils;
import com.sun.identity.sm.DNMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.forgerock.audit.events.AccessAuditEventBuilder;
import org.forgerock.guice.core.InjectorHolder;
import org.forgerock.json.JsonValue;
import org.forgerock.json.jose.builders.JwtBuilderFactory;
import org.forgerock.json.jose.jws.SignedJwt;
import org.forgerock.openam.audit.AMAccessAuditEventBuilder;
import org.forgerock.openam.audit.AuditConstants;
import org.forgerock.openam.audit.AuditEventPublisher;
import org.forgerock.openam.audit.context.AuditRequestContext;
import org.forgerock.openam.cts.exceptions.CoreTokenException;
import org.forgerock.openam.session.SessionCache;
import org.forgerock.openam.session.service.access.persistence.SessionPersistenceStore;
import org.forgerock.openam.sts.AMSTSConstants;
import org.forgerock.openam.sts.STSPublishException;
import org.forgerock.openam.sts.TokenCreationException;
import org.forgerock.openam.sts.TokenType;
import org.forgerock.openam.sts.service.invocation.OpenIdConnectTokenGenerationState;
import org.forgerock.openam.sts.service.invocation.TokenGenerationServiceInvocationState;
import org.forgerock.openam.sts.tokengeneration.config.TokenGenerationServiceInjectorHolder;
import org.forgerock.openam.sts.tokengeneration.oidc.OpenIdConnectTokenGeneration;
import org.forgerock.openam.sts.tokengeneration.state.RestSTSInstanceState;
import org.forgerock.openam.sts.tokengeneration.state.STSInstanceStateProvider;
import org.forgerock.openam.utils.AMKeyProvider;
import org.forgerock.util.encode.Base64url;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.auth.modules.adaptive.persistence.SessionHistory;
import ru.org.dalbemex.auth.modules.adaptive.plugin.PluginContext;
import ru.org.dalbemex.auth.modules.adaptive.plugins.IP;
import ru.org.dalbemex.auth.modules.adaptive.plugins.SID;
import ru.org.dalbemex.auth.modules.adaptive.plugins.Time;
import ru.org.dalbemex.auth.modules.adaptive.plugins.UserAgent;
import ru.org.dalbemex.auth.modules.adaptive.plugins.oauth.client_name;
import ru.org.dalbemex.auth.modules.exception.error;
import ru.org.dalbemex.geo.Client;
import ru.org.dalbemex.httpdump.Dump;
import ru.org.dalbemex.oauth.v2.Stat;
import ru.org.dalbemex.oauth.v2.data.Permission;
import ru.org.dalbemex.oauth.v2.data.access_token;
import ru.org.dalbemex.oauth.v2.data.client_id;
import ru.org.dalbemex.oauth.v2.data.refresh_token;
import ru.org.dalbemex.rest.SessionList;
import ru.org.dalbemex.servlets.Authentificate;
import ru.org.dalbemex.web.Version;

/**
 * Resource methods are mapped relative to the root of whatever application mounts this class.
 * Static fields are shared by every instance and request, while tokenMapper is injected per
 * instance and is used only by the listing endpoints.
 */
@Path("/")
public class OAuth2
{

    private static Logger                       logger           = LoggerFactory.getLogger(OAuth2.class);

    /**
     * Authentication chain query for the auth endpoint, read once at class load from the system
     * property whose key is the package name with service$auth appended directly, with no dot
     * between, e.g. ru.org.dalbemex.oauth.v2.jaxrsservice$auth. It is inserted verbatim after
     * /UI/Login?, so it must already be a valid query fragment.
     */
    static String                               service$auth     = SystemProperties.get(OAuth2.class.getPackage().getName().concat("service$auth"), "service=oauth2auth");
    /**
     * Same scheme for the token endpoint's login forward; its default also fixes the org to oauth,
     * and the token endpoint appends &arg=newsession to it.
     */
    static String                               service$token    = SystemProperties.get(OAuth2.class.getPackage().getName().concat("service$token"), "org=oauth&service=oauth2token");
    static
    {
        // Logged once so the effective values can be checked at startup; both are static and read
        // once, so property changes after class load do not reach them.
        logger.info("service$auth={} service$token={}", service$auth, service$token);
    }

    /**
     * Mobile Connect versions advertised under both mobile_connect_version_supported and
     * mc_version in the discovery document. Inside auth_get and auth_post a parameter with the
     * same name shadows this field.
     */
    public static final Set<String>             version          = new HashSet<>(Arrays.asList("mc_v1.1", "mc_di_r2_v2.3"));
    /**
     * Values published as acr_values_supported; like version, this field is shadowed by a
     * parameter of the same name inside auth_get and auth_post.
     */
    public static final Set<String>             acr_values       = new HashSet<>(Arrays.asList("2", "3", "4"));

    /**
     * Row builder for sessions, refresh tokens and user agents; getTokensActive and history depend
     * on it, so the instance must be created by the injector for those endpoints to work.
     */
    @Inject
    TokenMapper                                 tokenMapper;

    /**
     * Key provider shared by jwks and getPrivateKey: jwks publishes the public halves of its key
     * entries, and getPrivateKey looks up a private key using the issuer URI as the alias.
     */
    static AMKeyProvider                        kp               = new AMKeyProvider();
    static AuditEventPublisher                  auditEventPublisher;

    static
    {
        // Resolved once from the Guice injector when the class loads, so the injector must already
        // be set up before OAuth2 is first used.
        auditEventPublisher = InjectorHolder.getInstance(Key.get(AuditEventPublisher.class));
    }

    /**
     * Tokens already issued for client_credentials and refresh_token grants, keyed by
     * clientId:secret or clientId:secret:refresh_token, holding at most 64000 entries and dropping
     * each 15 minutes after it was put. The token endpoint reuses an entry only while its session
     * has more than 60 seconds left, and it writes the remaining time into the cached object
     * itself.
     */
    public static final Cache<String, access_token> accesstoken_cache        = CacheBuilder.newBuilder().maximumSize(64000).expireAfterWrite(15, TimeUnit.MINUTES).build();

    /**
     * JSON writer for the discovery, jwks, api, tokens and history bodies, configured once in the
     * instance initializer of an anonymous subclass; serialVersionUID is there because
     * ObjectMapper is Serializable.
     */
    static ObjectMapper mapper = new ObjectMapper()
    {
        private static final long serialVersionUID = 1L;
        {
            registerModule(new JodaModule());
            // With timestamps off, java.util and Joda dates are written as text in the pattern set
            // below, using the JVM default time zone.
            configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
            setTimeZone(TimeZone.getDefault());
            setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // This later call replaces the NON_NULL inclusion set just above, so NON_EMPTY is the
            // rule in effect: it leaves out nulls as well as empty strings, arrays and
            // collections.
            setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
            
            // With getter and setter auto-detection off, objects are serialized from their visible
            // fields rather than from get and is methods.
            configure(com.fasterxml.jackson.databind.MapperFeature.AUTO_DETECT_IS_GETTERS, false);
            configure(com.fasterxml.jackson.databind.MapperFeature.AUTO_DETECT_GETTERS, false);
            configure(com.fasterxml.jackson.databind.MapperFeature.AUTO_DETECT_SETTERS, false);
        }
    };

    /**
     * Builds the discovery document from the issuer of this request. Each endpoint URL is the
     * issuer, plus the servlet context path, plus a fixed suffix, unless a system property with
     * the same name as the key overrides it. For example, with context path /am the token_endpoint
     * is the issuer followed by /am/oauth2/token.
     */
    @GET
    @Path("openid-configuration")
    @Produces("application/json")
    public Response openid_configuration(@javax.ws.rs.core.Context HttpServletRequest request,
                                         @javax.ws.rs.core.Context HttpServletResponse response)
    {
        logger.info("openid-configuration {}: {}", Authentificate.whois(request), request.getParameterMap());

        Map<String, Object> configuration = new HashMap<>();
        try
        {   
            // getIssuer keeps only the scheme, the host and a port above 443, so the issuer never
            // carries the context path; each URL below adds the path back through resolve with an
            // absolute path.
            URI issuer = getIssuer(request);
            configuration.put("issuer", issuer);
            configuration.put("jwks_uri", issuer.resolve(request.getContextPath() + "/oauth2/jwks"));
            
            // Scopes come from Permission at request time, so the advertised list follows whatever
            // that class reports.
            configuration.put("scopes_supported", Permission.getScopeSupported().toArray(new String[0]));
            configuration.put("response_types_supported", new String[] { "code", "id_token"  } );
            configuration.put("response_modes_supported", new String[] { "query", "fragment" } );
            configuration.put("grant_types_supported", new String[] { "authorization_code", "implicit" } );
            configuration.put("acr_values_supported", acr_values.toArray(new String[0]) );
            configuration.put("subject_types_supported", new String[] { "public" } );
            configuration.put("id_token_signing_alg_values_supported", new String[] { "RS256", "RS384", "RS512", "ES256", "ES384", "ES512" } );
            configuration.put("userinfo_signing_alg_values_supported", new String[] { "none", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512" } );
            configuration.put("request_object_signing_alg_values_supported", new String[] { "none", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512" } );
            configuration.put("token_endpoint_auth_methods_supported", new String[] { "client_secret_post", "client_secret_basic" } );
            configuration.put("token_endpoint_auth_signing_alg_values_supported", new String[] { "RS256", "RS384", "RS512", "ES256", "ES384", "ES512" } );
            configuration.put("display_values_supported", new String[] { "page", "touch" } );
            configuration.put("claim_types_supported", new String[] { "normal" } );
            configuration.put("claims_supported", new String[] { } );
            // Both locale lists are comma-separated system properties split on commas; the
            // defaults give en-US and ru-RU.
            configuration.put("claims_locales_supported", SystemProperties.get("claims_locales_supported", "en-US,ru-RU").split(","));
            configuration.put("ui_locales_supported", SystemProperties.get("ui_locales_supported", "en-US,ru-RU").split(","));
            configuration.put("claims_parameter_supported", false);
            configuration.put("request_parameter_supported", false);
            configuration.put("request_uri_parameter_supported", true);
            configuration.put("require_request_uri_registration", true);
            configuration.put("op_policy_uri", SystemProperties.get("op_policy_uri", issuer.resolve(request.getContextPath() + "/UI/Login").toString()));
            configuration.put("service_documentation", SystemProperties.get("service_documentation", issuer.resolve(request.getContextPath() + "/oauth2/service_documentation").toString()));
            configuration.put("op_tos_uri", SystemProperties.get("op_tos_uri", issuer.resolve(request.getContextPath() + "/oauth2/op_tos_uri").toString()));
            // Each endpoint entry reads a system property with the same name first and falls back
            // to the issuer-based URL only when that property is unset.
            configuration.put("authorization_endpoint", SystemProperties.get("authorization_endpoint", issuer.resolve(request.getContextPath() + "/oauth2/auth").toString()));
            configuration.put("token_endpoint", SystemProperties.get("token_endpoint", issuer.resolve(request.getContextPath() + "/oauth2/token").toString()));
            configuration.put("userinfo_endpoint", SystemProperties.get("userinfo_endpoint", issuer.resolve(request.getContextPath() + "/oauth2/userinfo").toString()));
            configuration.put("registration_endpoint", SystemProperties.get("registration_endpoint", issuer.resolve(request.getContextPath() + "/oauth2/registration_endpoint").toString()));
            // mobile connect
            configuration.put("mobile_connect_version_supported", version.toArray(new String[0]));
            configuration.put("mc_version", version.toArray(new String[0]));
            configuration.put("mc_amr_values_supported", new String[] { "USSDK_OK", "USSDK_PIN", "SIM_OK", "SIM_PIN", "SM_APP_PIN", "SM_APP_OK" } );
            configuration.put("mc_hash_algs_supported", new String[] { "SHA-256" } );
            configuration.put("mc_di_scopes_supported", new String[] { "openid mc_authn mc_phonenumber mc_kyc_plain mc_kyc_hashed" } );
            configuration.put("mc_claims_parameter_supported", false );
            configuration.put("login_hint_types_supported", new String[] { "MSISDN", "ENCR_MSISDN", "PCR" } );

            // Sets the load-balancer cookie named by com.iplanet.am.lbcookie.name (default
            // amlbcookie) to this server's configured value. Any failure, such as a serialization
            // error, escapes as a RuntimeException.
            return Response.status(200).cookie(new NewCookie(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"), SystemProperties.get("com.iplanet.am.lbcookie.value"))).entity(mapper.writeValueAsString(configuration)).build();
        } catch (Exception cause)
        {
            throw new RuntimeException(cause);
        }
    }

    /**
     * Publishes the public RSA and EC signing keys as a JWK set, taken first from the provider's
     * keystore and then from a keystore.jks on the classpath. When an alias is in both, the
     * classpath key wins because populateKeys overwrites by alias.
     */
    @GET
    @Path("jwks")
    @Produces("application/json")
    public Response jwks(@javax.ws.rs.core.Context HttpServletRequest request,
                         @javax.ws.rs.core.Context HttpServletResponse response)
    {
        logger.info("jwks {}: {}", Authentificate.whois(request), request.getParameterMap());

        Map<String, Object> res = new HashMap<>();
        try
        {

            Map<String, PublicKey> kid2key = new HashMap<>();

            populateKeys(kp.getKeyStore(), kid2key);

            // merge with the /keystore.jks classpath resource
            InputStream inputStream = getClass().getResourceAsStream("/keystore.jks");
            if (inputStream != null)
            {
                // The classpath keystore is opened with the provider's own type and password, so
                // it must share them; otherwise load throws and the whole response fails.
                KeyStore keyStore = KeyStore.getInstance(kp.getKeystoreType());
                keyStore.load(inputStream, kp.getKeystorePass());
                inputStream.close();
                populateKeys(keyStore, kid2key);
            }

            List<Map<String, Object>> keys = new ArrayList<>();
            for (Map.Entry<String, PublicKey> entry : kid2key.entrySet())
            {
                Map<String, Object> key = new HashMap<>();
                key.put("kid", entry.getKey());
                // kty is the JCA algorithm name, RSA or EC, which matches the JWK names for these
                // two key types.
                key.put("kty", entry.getValue().getAlgorithm());
                key.put("use", "sig");
                // RSA keys are always advertised as RS256. EC keys get ES plus the curve field
                // size capped at 512, so P-256 gives ES256, P-384 gives ES384 and P-521 gives
                // ES512.
                key.put("alg", (entry.getValue() instanceof RSAPublicKey ? "R" : "E") + "S" + (entry.getValue() instanceof RSAPublicKey ? 256 : Math.min(512, ((ECPublicKey) entry.getValue()).getParams().getCurve().getField().getFieldSize())));
                if (entry.getValue() instanceof RSAPublicKey)
                {
                    // The exponent is encoded exactly as toByteArray returns it; for example,
                    // 65537 is the three bytes 01 00 01 and encodes as AQAB.
                    key.put("e", Base64url.encode(((RSAPublicKey) entry.getValue()).getPublicExponent().toByteArray()));
                    // The modulus goes through unsigned so that the sign byte toByteArray may
                    // prepend is not published.
                    key.put("n", Base64url.encode(unsigned(((RSAPublicKey) entry.getValue()).getModulus())));
                } else if (entry.getValue() instanceof ECPublicKey)
                {
                    key.put("x", Base64url.encode(unsigned(((ECPublicKey) entry.getValue()).getW().getAffineX())));
                    key.put("y", Base64url.encode(unsigned(((ECPublicKey) entry.getValue()).getW().getAffineY())));
                    // crv uses the uncapped field size, so a P-521 key is labelled P-521 while its
                    // alg is ES512.
                    key.put("crv", "P-" + ((ECPublicKey) entry.getValue()).getParams().getCurve().getField().getFieldSize());
                }
                keys.add(key);
            }
            res.put("keys", keys);

            return Response.status(200).cookie(new NewCookie(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"), SystemProperties.get("com.iplanet.am.lbcookie.value"))).entity(mapper.writeValueAsString(res)).build();
        } catch (Exception cause)
        {
            throw new RuntimeException(cause);
        }
    }

    /**
     * Adds, keyed by alias, the certificate public key of each key entry that is RSA or EC,
     * replacing any earlier key with the same alias. Entries without a certificate or with another
     * key type are skipped. A ClassCastException skips only that alias, while a KeyStoreException,
     * e.g. from an uninitialized store, stops the scan and keeps what was gathered so far.
     */
    public static void populateKeys(KeyStore kp, Map<String, PublicKey> kid2key)
    {
        try
        {
            for (String alias : Collections.list(kp.aliases()))
            {
                try
                {
                    if (kp.isKeyEntry(alias))
                        if (kp.getCertificate(alias) != null)
                        {
                            PublicKey publicKey = kp.getCertificate(alias).getPublicKey();
                            if (publicKey instanceof RSAPublicKey || publicKey instanceof ECPublicKey)
                                kid2key.put(alias, publicKey);
                        }
                } catch (ClassCastException e)
                {}
            }
        } catch (KeyStoreException e)
        {}
    }

    /**
     * A key's number as the unsigned big-endian bytes a JWK wants, without the sign byte toByteArray adds.
     */
    static byte[] unsigned(BigInteger value)
    {
        // Example: a 2048-bit modulus with its top bit set comes back as 257 bytes starting with
        // 00, and the copy keeps the 256 value bytes. The length check stops zero, whose array is
        // the single byte 00, from becoming empty.
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    public static URI getIssuer(HttpServletRequest request)
    {
        if (request == null) return null;
        try
        {
            return new URI(request.getScheme() + "://" + request.getServerName() + ((request.getServerPort() > 443) ? ":" + (request.getServerPort() == 443 ? 443 : request.getServerPort()) : ""));
        } catch (URISyntaxException e)
        {
            // A URISyntaxException, e.g. from a server name holding characters a URI forbids, is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the signing key whose keystore alias is the full issuer string of this request, so
     * each host name and port served needs its own alias. In test mode (Version.isTest) a missing
     * key falls back to the alias test; otherwise the miss is only logged at debug level and null
     * goes back to the caller.
     */
    public static final PrivateKey getPrivateKey(HttpServletRequest request)
    {
        PrivateKey res = kp.getPrivateKey(getIssuer(request).toString());
        if (res == null)
        {
            if (Version.isTest()) return kp.getPrivateKey("test");

            logger.debug("cannot get private key [{}] in {} for request {}", getIssuer(request), kp.getKeystoreFilePath(), Dump.toString(request));
        }
        return res;
    }

    @POST
    @Path("auth")
    @Consumes({ "*/*" })
    @Produces({ "text/html" })
    public void auth_post(@QueryParam("response_type") String response_type,
                          @QueryParam("client_id") String client_id,
                          @QueryParam("redirect_uri") String redirect_uri,
                          @QueryParam("scope") String scope,
                          @QueryParam("state") String state,
                          @QueryParam("correlation_id") String correlation_id,
                          @QueryParam("access_type") String access_type,
                          @QueryParam("approval_prompt") String approval_prompt,
                          @QueryParam("login_hint") String login_hint,
                          @QueryParam("include_granted_scopes") String include_granted_scopes,
                          @QueryParam("auth-service") String authservice,
                          @QueryParam("auth-org") String authorg,
                          @QueryParam("display") String display,
                          @QueryParam("version") String version,
                          @QueryParam("acr_values") String acr_values,
                          @QueryParam("code_challenge") String code_challenge,
                          @QueryParam("code_challenge_method") String code_challenge_method,
                          @javax.ws.rs.core.Context HttpServletRequest request,
                          @javax.ws.rs.core.Context HttpServletResponse response)
    {
        auth_get(response_type, client_id, redirect_uri, scope, state, correlation_id, access_type, approval_prompt, login_hint, include_granted_scopes, authservice, authorg, display, version, acr_values, code_challenge, code_challenge_method, request, response);
    }

    /**
     * None of the bound parameters is read here; the login flow receives them through the query
     * string, which is stored and forwarded. In server mode the request is forwarded to /UI/Login
     * with the auth service and ForceAuth=true. Outside server mode nothing is written and the
     * method just returns.
     */
    @GET
    @Path("auth")
    @Consumes({ "*/*" })
    @Produces({ "text/html" })
    public void auth_get(@QueryParam("response_type") String response_type,
                         @QueryParam("client_id") String client_id,
                         @QueryParam("redirect_uri") String redirect_uri,
                         @QueryParam("scope") String scope,
                         @QueryParam("state") String state,
                         @QueryParam("correlation_id") String correlation_id,
                         @QueryParam("access_type") String access_type,
                         @QueryParam("approval_prompt") String approval_prompt,
                         @QueryParam("login_hint") String login_hint,
                         @QueryParam("include_granted_scopes") String include_granted_scopes,
                         @QueryParam("auth-service") String authservice,
                         @QueryParam("auth-org") String authorg,
                         @QueryParam("display") String display,
                         @QueryParam("version") String version,
                         @QueryParam("acr_values") String acr_values,
                         @QueryParam("code_challenge") String code_challenge,
                         @QueryParam("code_challenge_method") String code_challenge_method,
                         @javax.ws.rs.core.Context HttpServletRequest request,
                         @javax.ws.rs.core.Context HttpServletResponse response)
    {
        logger.info("auth {}: {}", Authentificate.whois(request), request.getQueryString());
        try
        {
            if (SystemProperties.isServerMode())
            {
                // The original URI with its query, e.g. /oauth2/auth?client_id=c&state=s, is
                // stored under OAuth2's class name plus .uri so it survives the forward; with no
                // query the stored value ends in a bare question mark.
                request.setAttribute(OAuth2.class.getName().concat(".uri"),
                                     request.getRequestURI().concat("?").concat(request.getQueryString() == null ? "" : request.getQueryString()));

                // With the default service and auth-org=oauth the target is
                // /UI/Login?service=oauth2auth&org=oauth&ForceAuth=true; without auth-org the org
                // part is left out. authorg is inserted as given, without encoding.
                request.getRequestDispatcher(MessageFormat.format("/UI/Login?{0}{1}&ForceAuth=true",
                                                                  service$auth,
                                                                  authorg != null ? ("&org=".concat(authorg)) : ""))
                                                          .forward(new HttpServletRequestWrapper(request)
                                                          {
                    // Only the forward parameter is changed. It reads true when redirect_uri
                    // starts, ignoring case, with the out-of-band URI urn:ietf:wg:oauth:2.0:oob;
                    // in every other case, and for every other name, the real parameter is
                    // returned.
                    public String getParameter(String name)
                    {
                        if (StringUtils.equalsIgnoreCase(name, "forward")) 
                            if (StringUtils.startsWithIgnoreCase(super.getParameter("redirect_uri"), "urn:ietf:wg:oauth:2.0:oob")) return "true";
                        return super.getParameter(name); 
                    }
                    },
                response);

                // Flushing commits whatever the login pages wrote, unless the forward has already
                // committed the response.
                if (!response.isCommitted()) response.flushBuffer();
            }
        } catch (Throwable e)
        {
            logger.error("auth", e);
            // The cause is logged, but the client only sees a RuntimeException with the message
            // error.
            throw new RuntimeException("error");
        }
    }

    /**
     * Issues a token for the grant in the request, in one of three ways. A repeat
     * client_credentials or refresh_token call can get a cached token, client_credentials
     * otherwise logs the client in directly, and any other grant is forwarded into the token login
     * service, whose result is read from a request attribute. Errors come back with the status
     * from the access_token.status attribute or 400, and success comes back as 200 with the token
     * as the entity and the load-balancer cookie.
     */
    @POST
    @Path("token")
    @Consumes({ "*/*" })
    @Produces({ "application/json;charset=utf-8" })
    public Response token(@javax.ws.rs.core.Context HttpServletRequest request,
                          @javax.ws.rs.core.Context HttpServletResponse response)
    {
        long startTime = System.currentTimeMillis();
        logger.info("token {}: {} {} {}", Authentificate.whois(request), request.getParameter("grant_type"), Permission.getClientId(request));
        access_token token = null;
        String cache_key;
        // Only these two grants are cached. Example: client a with secret s asking for
        // client_credentials uses key a:s, and a refresh_token call with refresh token r uses
        // a:s:r, so one refresh token never hits another's entry.
        if ("client_credentials".equalsIgnoreCase(request.getParameter("grant_type")))
            cache_key = Permission.getClientId(request) + ":" + Permission.getClientSecret(request);
        else if ("refresh_token".equalsIgnoreCase(request.getParameter("grant_type")))
            cache_key = Permission.getClientId(request) + ":" + Permission.getClientSecret(request) + ":" + request.getParameter("refresh_token");
        else
            cache_key = null;

        SSOToken sso_token = null;
        if (cache_key != null)
        {
            token = accesstoken_cache.getIfPresent(cache_key);
            if (token != null)
            {
                try
                {
                    // A cache hit is reused only while its access token still opens an SSO
                    // session; an SSOException here discards the hit.
                    sso_token = SSOTokenManager.getInstance().createSSOToken(token.access_token, request.getRemoteAddr());
                    // expires_in becomes the smaller of the seconds left and the max idle minutes
                    // times 60, or 3600 if that is not positive. Example: 1800 s left with a
                    // 30-minute idle limit gives 1800; 50 s left gives 50, which is at most 60, so
                    // the hit is dropped and a new token is made.
                    token.expires_in = (int) (Math.min(sso_token.getTimeLeft(), sso_token.getMaxIdleTime() * 60) <= 0 ? 3600 : Math.min(sso_token.getTimeLeft(), sso_token.getMaxIdleTime() * 60));
                    if (token.expires_in <= 60) token = null;
                    else
                        logger.warn("restore access_token from {}", Permission.getClientId(request));
                } catch (SSOException e)
                {
                    token = null;
                }
            }
        }
        // The else below belongs to the client_credentials test, not to token == null. With no
        // usable cached token, client_credentials logs the client in here and every other grant
        // goes through the login forward.
        if (token == null)
            if ("client_credentials".equalsIgnoreCase(request.getParameter("grant_type")))
                try
                {
                    client_id client = new client_id(Permission.getClientId(request));
                    // An error thrown by the login carries its own access_token body through
                    // getError; any other failure becomes a token for the requested client id with
                    // error invalid_grant.
                    client.login(request, Permission.getClientSecret(request));
                    token = new access_token(request, client);
                } catch (error e)
                {
                    logger.warn("client_credentials {}: {}", Permission.getClientId(request), e.toString());
                    token = e.getError();
                } catch (Throwable e)
                {
                    logger.warn("client_credentials {}: {}", Permission.getClientId(request), e.toString());
                    token = new access_token(request, null, Permission.getClientId(request));
                    token.error = "invalid_grant";
                }
            else
                try
                {
                    if (SystemProperties.isServerMode())
                    {
                        // Stores the original URI with its query, as auth_get does, before
                        // forwarding.
                        request.setAttribute(OAuth2.class.getName().concat(".uri"),
                                             request.getRequestURI().concat("?").concat(request.getQueryString() == null ? "" : request.getQueryString()));

                        // The wrapper hides all cookies from the login, so the caller's browser
                        // session is not seen, and arg=newsession is added to the service query.
                        request.getRequestDispatcher(MessageFormat.format("/UI/Login?{0}&arg=newsession",
                                                                          service$token))
                                                                  .forward(new HttpServletRequestWrapper(request)
                        {
                            public Cookie[] getCookies()
                            {
                                return new Cookie[] {};
                            }
                            },
                        new HttpServletResponseWrapper(response)
                        {
                        // The response wrapper discards errors, redirects, flushes and body output
                        // from the login pages. Only headers reach the client, and the JSON entity
                        // returned below becomes the body.
                        public void sendError(int sc, String msg) throws IOException
                        {
                        }

                        public void sendError(int sc) throws IOException
                        {
                        }

                        public void sendRedirect(String location) throws IOException
                        {
                        }

                        public void flushBuffer()
                                        throws IOException
                        {
                        }

                        public ServletOutputStream getOutputStream() throws IOException
                        {
                            return new ServletOutputStream()
                            {
                                @Override
                                public void write(int b) throws IOException
                                {
                                }
                            };
                        }

                        public PrintWriter getWriter() throws IOException
                        {
                            return new PrintWriter(getOutputStream());
                        }

                        @Override
                        public void addHeader(String name, String value)
                        {
                            // Set-Cookie headers are dropped unless they mention the load-balancer
                            // cookie name; every other header passes through.
                            if (StringUtils.startsWithIgnoreCase(name, "set-cookie"))
                                if (!StringUtils.containsIgnoreCase(value, SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"))) return;
                            super.addHeader(name, value);
                        }
                        });
                    }
                } catch (Throwable e)
                {
                    logger.error("token", e);
                    // As in auth_get, the client only sees the message error.
                    throw new RuntimeException("error");
                }

        if (token == null)
        {
            // After the forward, the issued token or its error body is taken from the request
            // attribute named after access_token's class. If nothing produced a token, the check
            // below fails and logs it as null.
            token = (access_token) request.getAttribute(access_token.class.getName());
        }
        if (token == null || token.error != null)
        {
            logger.error("{}: {}", Dump.toString(request), token);
            // The failure status comes from the access_token.status attribute when it is set, and
            // is 400 otherwise; the body is the token object, which may be null.
            return Response.status(request.getAttribute("access_token.status") != null ? ((Integer) request.getAttribute("access_token.status")) : 400).entity(token).build();
        }
        if (sso_token == null) try // a new access token session: log its end
        {
            // Only tokens that did not come from the cache reach this point with sso_token null,
            // so each issued token gets the listener once. A failure here is only logged and the
            // token is still returned.
            SSOTokenManager.getInstance().createSSOToken(token.access_token).addSSOTokenListener(Permission.acListener);
        } catch (SSOException e)
        {
            logger.warn("listener {}: {}", Permission.getClientId(request), e.toString());
        }
        if (token != null)
            if (cache_key != null)
            {
                if ("client_credentials".equalsIgnoreCase(request.getParameter("grant_type")))
                {
                    // client_credentials tokens are cached only when the token itself allows it
                    // through hasCache.
                    if (token.hasCache()) accesstoken_cache.put(cache_key, token);
                } else if ("refresh_token".equalsIgnoreCase(request.getParameter("grant_type")))
                {
                    // A refresh result is cached only when it echoes the refresh token that was
                    // sent, so the cache key still names the token the client will present next
                    // time.
                    if (StringUtils.equals(request.getParameter("refresh_token"), token.refresh_token)) accesstoken_cache.put(cache_key, token);
                }
            }

        // The audit user is the request's uid attribute, or the client id when that is absent; the
        // realm comes from a similar attribute and may be null.
        auditEventPublisher.tryPublish("access", new AMAccessAuditEventBuilder()
                .forHttpServletRequest(request)
                .timestamp(startTime)
                .transactionId(AuditRequestContext.getTransactionIdValue())
                .eventName(AuditConstants.EventName.AM_ACCESS_OUTCOME)
                .component(AuditConstants.Component.OAUTH)
                .realm((String) request.getAttribute(access_token.class.getName().concat(".realm")))
                .userId(request.getAttribute(access_token.class.getName().concat(".uid")) != null ? (String) request.getAttribute(access_token.class.getName().concat(".uid")) : Permission.getClientId(request))
                .responseWithDetail((token == null || token.error != null) ? AccessAuditEventBuilder.ResponseStatus.FAILED : AccessAuditEventBuilder.ResponseStatus.SUCCESSFUL, "200", System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS,
                                        (token != null && token.error != null) ? JsonValue.json(token.error) : new JsonValue(null))
                .toEvent());

        return Response.status(200).cookie(new NewCookie(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"), SystemProperties.get("com.iplanet.am.lbcookie.value"))).entity(token).build();
    }

    /**
     * POST is handled exactly like GET.
     */
    @POST
    @Path("userinfo")
    @Consumes({ "*/*" })
    @Produces({ "application/json;charset=utf-8" })
    public Response userinfo_post(@javax.ws.rs.core.Context HttpServletRequest request,
                                  @javax.ws.rs.core.Context HttpServletResponse response)
    {
        return userinfo(request, response);
    }

    /**
     * Returns the claims of an OpenID Connect JWT generated for the caller's session, and adds the
     * compact JWT itself under id_token when the permission's sc holds openid.
     */
    @GET
    @Path("userinfo")
    @Consumes({ "*/*" })
    @Produces({ "application/json;charset=utf-8" })
    public Response userinfo(@javax.ws.rs.core.Context HttpServletRequest request,
                             @javax.ws.rs.core.Context HttpServletResponse response)
    {
        Long start = System.currentTimeMillis();
        SSOToken token = Authentificate.getToken(request);
        // Without a session the caller gets 401, with the Authorization header and the
        // Authentificate error echoed back HTML-escaped.
        if (token == null) return Response.status(401).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Authentification required: {0}\r\n{1}", request.getHeader("Authorization"), Authentificate.getError(request)))).build();
        try
        {
            Permission permission = null;
            try
            {
                // A session without this property keeps permission null; convertToken then takes
                // the realm from the session's organization instead of /oauth.
                String p = token.getProperty("am.protected.oauth2.accept");
                if (!StringUtils.isBlank(p)) 
                {
                    permission = Permission.fromString(token.getProperty("am.protected.oauth2.accept"));
                    if (permission != null) 
                    {
                        AMIdentity identity = permission.getIdentity();
                        // A permission whose identity cannot be resolved gets 401, the same as a
                        // missing session.
                        if (identity == null) return Response.status(401).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Authentification required: {0}\r\n{1}", request.getHeader("Authorization"), Authentificate.getError(request)))).build();
                    }
                }
            } catch (Throwable e)
            {
                // Any failure while reading or parsing the permission, including getIdentity
                // throwing, gets 403.
                return Response.status(403).entity(MessageFormat.format("Access denied: {0}", token)).build();
            }

            String amlbcookie = token.getProperty(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"));
            String assertion = convertToken(token, permission);
            // The compact JWT is parsed back only to read and extend its claims; the response body
            // is the claims set, not the signed token.
            SignedJwt sjwt = new JwtBuilderFactory().reconstruct(assertion, SignedJwt.class);
            // add the signed assertion as id_token for the openid scope
            if (permission != null && permission.sc != null) if (permission.sc.contains("openid")) sjwt.getClaimsSet().put("id_token", assertion);

            logger.info("userinfo {} ms {}: {}", System.currentTimeMillis() - start, Authentificate.whois(request), token.getTokenID().toString());
            // Stat.api receives the claim names actually returned, including id_token when it was
            // added.
            Stat.api(token, permission, sjwt.getClaimsSet().keys());

            Response.ResponseBuilder rb = Response.status(200).entity(sjwt.getClaimsSet().build());
            // The load-balancer cookie is copied from the session property of that name and is
            // left out when the property is blank.
            return (StringUtils.isBlank(amlbcookie) ? rb : rb.cookie(new NewCookie(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"), amlbcookie))).build();
        } catch (Exception e)
        {
            logger.error("{} {} {}", token, Dump.toString(request), e.toString(), e);
            // Other failures, e.g. from token generation, surface as a WebApplicationException,
            // which JAX-RS turns into a 500 response.
            throw new WebApplicationException(e);
        }
    }

    /**
     * Generates a signed OpenID Connect JWT for the given SSO token through the STS token generation service.
     */
    public static String convertToken(SSOToken token, Permission permission) throws TokenCreationException, STSPublishException, SSOException
    {
        OpenIdConnectTokenGeneration openIdConnectTokenGeneration = TokenGenerationServiceInjectorHolder.getInstance(Key.get(OpenIdConnectTokenGeneration.class));
        STSInstanceStateProvider<RestSTSInstanceState> restStsInstanceStateProvider = TokenGenerationServiceInjectorHolder.getInstance(Key.get(new TypeLiteral<STSInstanceStateProvider<RestSTSInstanceState>>() {}));
        // Authentication method and class references are left null and the authentication time is
        // set to now in seconds, so the JWT carries the time it was generated, not the original
        // login time. The nonce comes from the permission when there is one.
        OpenIdConnectTokenGenerationState openIdConnectTokenGenerationState = OpenIdConnectTokenGenerationState.builder()
                .authenticationMethodReferences(null)
                .authenticationContextClassReference(null)
                .authenticationTimeInSeconds(System.currentTimeMillis() / 1000)
                .nonce(permission == null ? null : permission.nonce)
                .build();
        // A session with an accepted permission always uses the realm /oauth; any other session
        // uses the realm mapped from its Organization property.
        String realm = permission == null ? DNMapper.orgNameToRealmName(token.getProperty("Organization", true)) : "/oauth";
        // The STS instance id is the realm without its leading slash plus /jwt, so /oauth gives
        // oauth/jwt and the root realm / gives /jwt. The instance state is then looked up by that
        // id and realm.
        TokenGenerationServiceInvocationState invocationState = TokenGenerationServiceInvocationState.builder()
                .ssoTokenString(token.getTokenID().toString())
                .tokenType(TokenType.OPENAM)
                .stsInstanceId(realm.substring(1).concat("/jwt"))
                .realm(realm)
                .saml2GenerationState(null)
                .openIdConnectTokenGenerationState(openIdConnectTokenGenerationState)
                .stsType(AMSTSConstants.STSType.REST)
                .build();
        RestSTSInstanceState stsInstanceState = restStsInstanceStateProvider.getSTSInstanceState(invocationState.getStsInstanceId(), invocationState.getRealm());
        return openIdConnectTokenGeneration.generate(token, stsInstanceState , invocationState);
    }

    /**
     * POST reaches the same handler; api itself checks the method to decide whether to read a
     * body.
     */
    @POST
    @Path("api")
    @Consumes({ "*/*" })
    @Produces({ "application/json;charset=utf-8" })
    public Response api_post(@javax.ws.rs.core.Context HttpServletRequest request,
                             @javax.ws.rs.core.Context HttpServletResponse response)
    {

        return api(request, response);
    }

    /**
     * Reads the caller's data through the accepted Permission, and for a POST with a body also
     * writes it. The merged map is returned as JSON with its keys sorted by the TreeMap.
     */
    @GET
    @Path("api")
    @Consumes({ "*/*" })
    @Produces({ "application/json;charset=utf-8" })
    public Response api(@javax.ws.rs.core.Context HttpServletRequest request,
                        @javax.ws.rs.core.Context HttpServletResponse response)
    {
        Long start = System.currentTimeMillis();
        SSOToken token = Authentificate.getToken(request);
        if (token == null) return Response.status(401).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Authentification required: {0}\r\n{1}", request.getHeader("Authorization"), Authentificate.getError(request)))).build();
        try
        {
            Permission p = null;
            try
            {
                // Unlike userinfo, the permission is read without a blank check here; a failure
                // while parsing it gets 403.
                p = Permission.fromString(token.getProperty("am.protected.oauth2.accept"));
            } catch (Throwable e)
            {
                return Response.status(403).entity(MessageFormat.format("Access denied: {0}", token)).build();
            }

            AMIdentity identity = p.getIdentity();
            // An unresolved identity gets 401, as in userinfo.
            if (identity == null) return Response.status(401).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Authentification required: {0}\r\n{1}", request.getHeader("Authorization"), Authentificate.getError(request)))).build();
            String amlbcookie = token.getProperty(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"));
            Map<String, Object> res = new TreeMap<>();
            // A body is read only for a POST with a positive Content-Length, so a POST without
            // that header is handled as a plain read.
            if (StringUtils.equalsIgnoreCase(request.getMethod(), "POST") && request.getContentLength() > 0)
            {
                ServletInputStream sis = request.getInputStream();
                try
                {
                    // The body must be a JSON object; its fields go to setData and whatever
                    // setData returns is kept. A malformed body or a failure in setData gets 400
                    // with the escaped message, and the stream is closed either way.
                    res.putAll(p.setData(mapper.readValue(sis, HashMap.class), request, identity, null));
                } catch (Exception e)
                {
                    logger.error("error parse  {} {}", Dump.toString(request), e.toString());
                    return Response.status(400).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Bad request: {0}", e.getMessage()))).build();
                } finally
                {
                    sis.close();
                }
            }

            // getData runs after setData, so its values replace keys of the same name from the
            // write result.
            res.putAll(p.getData(request, identity, null));
            logger.info("api {} ms {}: {}", System.currentTimeMillis() - start, Authentificate.whois(request), token.getTokenID().toString());
            Stat.api(token, p, res.keySet());

            Response.ResponseBuilder rb = Response.status(200).entity(mapper.writeValueAsString(res));
            return (StringUtils.isBlank(amlbcookie) ? rb : rb.cookie(new NewCookie(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"), amlbcookie))).build();
        } catch (Exception e)
        {
            logger.error("{} {} {}", token, Dump.toString(request), e.toString(), e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Finds the identity the caller acts for. For a session with an accepted OAuth permission this
     * is the universal id of the permission's identity; otherwise it is the session's own
     * sun.am.UniversalIdentifier. Any failure, including no session at all, is rethrown unchecked,
     * so callers must check the session first.
     */
    static String getMasterUUID(HttpServletRequest request)
    {
        try
        {
            String p = Authentificate.getToken(request).getProperty("am.protected.oauth2.accept");
            return p == null ? Authentificate.getToken(request).getProperty("sun.am.UniversalIdentifier") : Permission.fromString(p).getIdentity().getUniversalId();
        } catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each access-token session the persistence store holds for the identity to its
     * refresh-token property, which may be null. Sessions that cannot be loaded are skipped
     * without a log entry, so the map can be smaller than the stored list.
     */
    public static Map<Session, String> getAccessTokens(AMIdentity idm) throws SSOException, IdRepoException, CoreTokenException
    {
        Map<Session, String> session2refresh_token = new HashMap<>();
        for (String access_token : InjectorHolder.getInstance(SessionPersistenceStore.class).getAccessTokens(idm))
        {
            try
            {
                Session session = Session.getSession(new SessionID(access_token));
                session2refresh_token.put(session, session.getProperty("am.protected.oauth2.refresh_token"));
            } catch (Exception e) {}
        }
        return session2refresh_token;
    }

    /**
     * Same as the two-argument form with checkLock false.
     */
    public static Set<refresh_token> getRefreshTokens(AMIdentity idm) throws SSOException, IdRepoException
    {
        return getRefreshTokens(idm, false);
    }

    /**
     * Builds a refresh_token for each id that refresh_token.getTokens lists for the identity,
     * passing checkLock through; ids whose construction throws AuthLoginException are left out.
     */
    public static Set<refresh_token> getRefreshTokens(AMIdentity idm, boolean checkLock) throws SSOException, IdRepoException
    {
        Set<refresh_token> res = new HashSet<>();
        for (String tokenId : refresh_token.getTokens(idm))
        {
            try
            {
                refresh_token rt = new refresh_token(tokenId, checkLock);
                res.add(rt);
            } catch (AuthLoginException  e) {}
        }
        return res;
    }

    /**
     * Builds the rows for the caller's active tokens. First come the identity's sessions from
     * SessionList together with its access-token sessions, each mapped by tokenMapper, then the
     * refresh tokens that no access-token session refers to. A null row is skipped, and a failing
     * row is logged and skipped, so one broken entry does not fail the list.
     */
    List<Map<String, Object>> getTokensActive(HttpServletRequest request) throws IdRepoException, SSOException, CoreTokenException
    {
        List<Map<String, Object>> res = new ArrayList<>();
        String uuid = getMasterUUID(request);
        // The identity is read with the admin token from AdminTokenAction rather than with the
        // caller's session.
        SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        AMIdentity idm = IdUtils.getIdentity(atoken, uuid);
        Set<Session> sessions = SessionList.getSessions(uuid);

        Map<Session, String> session2refresh_token = getAccessTokens(idm);

        // Access-token sessions join the same set as the user sessions before mapping, so both
        // kinds go through mapSession.
        sessions.addAll(session2refresh_token.keySet());

        for (Session session : sessions)
        {
            try
            {
                Map<String, Object> row = tokenMapper.mapSession(session, idm, request);
                if (row != null) res.add(row);
            } catch (Throwable e)
            {
                logger.warn("error get property", e);
            }
        }

        for (refresh_token rt : getRefreshTokens(idm))
        {
            // A refresh token already attached to an access-token session is covered by that
            // session's row; the match compares its uid with the map's values.
            if (!session2refresh_token.containsValue(rt.getUID()))
                try
                {
                    Map<String, Object> row = tokenMapper.mapRefreshToken(rt);
                    if (row != null) res.add(row);
                } catch (Throwable e)
                {
                    logger.warn("error get property", e);
                }
        }

        return res;
    }

    /**
     * Lists the caller's active sessions and tokens as JSON. Here getToken is called with true,
     * unlike in userinfo and api; without a session the failure is audited and 401 is returned.
     */
    @GET
    @Path("tokens")
    @Consumes({ "*/*" })
    @Produces({ "application/json;charset=utf-8" })
    public Response tokens(@javax.ws.rs.core.Context HttpServletRequest request,
                           @javax.ws.rs.core.Context HttpServletResponse response)
    {
        long startTime = System.currentTimeMillis();
        logger.info("tokens {}: {}", Authentificate.whois(request), request.getParameterMap());
        SSOToken ssotoken = Authentificate.getToken(request, true);
        if (ssotoken == null)
        {
            auditEventPublisher.tryPublish("access", new AMAccessAuditEventBuilder()
                .forHttpServletRequest(request)
                .timestamp(startTime)
                .transactionId(AuditRequestContext.getTransactionIdValue())
                .eventName(AuditConstants.EventName.AM_ACCESS_OUTCOME)
                .component(AuditConstants.Component.OAUTH)
                .userId(Authentificate.whois(request))
                .response(AccessAuditEventBuilder.ResponseStatus.FAILED, "401", System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS)
                .toEvent());

            return Response.status(401).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Authentification required: {0}", request.getHeader("Authorization")))).build();
        }
        try 
        {
            auditEventPublisher.tryPublish("access", new AMAccessAuditEventBuilder()
                    .forHttpServletRequest(request)
                    .timestamp(startTime)
                    .transactionId(AuditRequestContext.getTransactionIdValue())
                    .eventName(AuditConstants.EventName.AM_ACCESS_OUTCOME)
                    .component(AuditConstants.Component.OAUTH)
                    .userId(Authentificate.whois(request))
                    .response(AccessAuditEventBuilder.ResponseStatus.SUCCESSFUL, "200", System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS)
                    .toEvent());

            // The load-balancer cookie takes the value of the session property named after the
            // cookie.
            return Response.status(200).cookie(new NewCookie(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"), Authentificate.getToken(request).getProperty(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie")))).entity(mapper.writeValueAsString(getTokensActive(request))).build();
        } catch (Exception e)
        {
            logger.error("{} {} {}", Authentificate.getToken(request), Dump.toString(request), e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Extends the active list with past successful logins from SessionHistory. Each history entry
     * with a user agent becomes a row keyed by the SHA-256 hex of its session id, unless a row
     * with that token is already present. Rows start as inactive, with both times set to the
     * recorded time, and are updated when the session can still be fetched.
     */
    @GET
    @Path("history")
    @Consumes({ "*/*" })
    @Produces({ "application/json;charset=utf-8" })
    public Response history(@javax.ws.rs.core.Context HttpServletRequest request,
                            @javax.ws.rs.core.Context HttpServletResponse response)
    {
        long startTime = System.currentTimeMillis();
        logger.info("history {}: {}", Authentificate.whois(request), request.getParameterMap());
        SSOToken ssotoken = Authentificate.getToken(request, true);
        if (ssotoken == null)
        {
            auditEventPublisher.tryPublish("access", new AMAccessAuditEventBuilder()
                .forHttpServletRequest(request)
                .timestamp(startTime)
                .transactionId(AuditRequestContext.getTransactionIdValue())
                .eventName(AuditConstants.EventName.AM_ACCESS_OUTCOME)
                .component(AuditConstants.Component.OAUTH)
                .realm((String) request.getAttribute(access_token.class.getName().concat(".realm")))
                .userId(Authentificate.whois(request))
                .response(AccessAuditEventBuilder.ResponseStatus.FAILED, "401", System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS)
                .toEvent());

            return Response.status(401).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Authentification required: {0}\r\n{1}", request.getHeader("Authorization"), Authentificate.getError(request)))).build();
        }
        try
        {
            List<Map<String, Object>> res = getTokensActive(request);

            Set<String> tokenActive = new HashSet<>();
            // Collects the token value of every active row, so that history entries already listed
            // as active are not added twice.
            res.forEach(n -> tokenActive.add(((String) n.get("token"))));
            String uuid = getMasterUUID(request);
            SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
            AMIdentity idm = IdUtils.getIdentity(atoken, uuid);
            SessionHistory history = SessionHistory.get(idm);
            for (ru.org.dalbemex.auth.modules.adaptive.persistence.Session session : history.success)
            {
                PluginContext context = new PluginContext(session);
                if (context.getValue(UserAgent.class) != null)
                {
                    Map<String, Object> row = new HashMap<>();
                    String sid = ((String) context.getValue(SID.class));
                    // The session id becomes the 64-digit hex SHA-256 of its UTF-8 bytes, the same
                    // form revoke accepts in place of an access-token session id.
                    row.put("token", Hashing.sha256().hashString(sid, StandardCharsets.UTF_8).toString());
                    if (!tokenActive.contains(row.get("token")))
                    {
                        row.put("time", new Date(((Long) context.getValue(Time.class))));
                        row.put("active", new Date(((Long) context.getValue(Time.class))));
                        row.put("isActive", false);
                        try
                        {
                            // The session is fetched with both flags false; if that throws
                            // SessionException, the inactive defaults set above stay.
                            Session ss = SessionCache.getInstance().getSession(new SessionID(sid), false, false);
                            row.put("time", DateUtils.stringToDate(ss.getProperty("authInstant")));
                            // Last activity is now minus the idle seconds, so an idle time of 120
                            // gives a moment 120000 ms ago.
                            row.put("active", new Date(System.currentTimeMillis() - ss.getIdleTime() * 1000));
                            row.put("isActive", true);
                        } catch (SessionException e) {}

                        row.put("ip", context.getValue(IP.class));
                        // geo is Client.get applied to the same value stored under ip.
                        row.put("geo", Client.get(((String) context.getValue(IP.class))));
                        String client_name = ((String) context.getValue(client_name.class));
                        if (StringUtils.isNotBlank(client_name)) row.put("app", client_name);
                        row.put("agent", tokenMapper.session2agent((String) context.getValue(UserAgent.class)));

                        // The row for the caller's own session, matched by raw id, is flagged as
                        // current.
                        if (StringUtils.equals(Authentificate.getToken(request).getTokenID().toString(), sid)) row.put("current", true);

                        res.add(row);
                    }
                }
            }

            auditEventPublisher.tryPublish("access", new AMAccessAuditEventBuilder()
                    .forHttpServletRequest(request)
                    .timestamp(startTime)
                    .transactionId(AuditRequestContext.getTransactionIdValue())
                    .eventName(AuditConstants.EventName.AM_ACCESS_OUTCOME)
                    .component(AuditConstants.Component.OAUTH)
                    .realm((String) request.getAttribute(access_token.class.getName().concat(".realm")))
                    .userId(Authentificate.whois(request))
                    .response(AccessAuditEventBuilder.ResponseStatus.SUCCESSFUL, "200", System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS)
                    .toEvent());

            return Response.status(200).cookie(new NewCookie(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie"), Authentificate.getToken(request).getProperty(SystemProperties.get("com.iplanet.am.lbcookie.name", "amlbcookie")))).entity(mapper.writeValueAsString(res)).build();
        } catch (Exception e)
        {
            logger.error("{} {} {}", Authentificate.getToken(request), Dump.toString(request), e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Destroys the session through the session itself; a SessionException is only logged at debug
     * level, so revoke's loops keep going.
     */
    public static void destroy(Session session)
    {
        logger.info("destroy {}", session.getSessionID());
        try
        {
            session.destroySession(session);
        } catch (SessionException e)
        {
            logger.debug("destroy {}", e.toString());
        }
    }

    /**
     * Revokes sessions and refresh tokens of an identity: with no token it removes everything
     * except the caller's current session, and with a token only what matches it. The token may be
     * locally encrypted, a raw session id, its SHA-256, a refresh token, or a prefix of a refresh
     * token or of its SHA-256, and anything after the first colon is ignored. Success returns
     * null, which JAX-RS sends as 204 No Content.
     */
    @GET
    @Path("revoke")
    @Produces({ "text/html" })
    public Response revoke(@QueryParam("token") String tokenIn,
                           @QueryParam("uuid") String uuid,
                           @javax.ws.rs.core.Context HttpServletRequest request,
                           @javax.ws.rs.core.Context HttpServletResponse response)
    {
        long startTime = System.currentTimeMillis();
        uuid = StringUtils.lowerCase(uuid);
        logger.info("revoke {}: {} {}", Authentificate.whois(request), tokenIn, uuid);
        SSOToken ssotoken = Authentificate.getToken(request, true);
        // The session check and the super-user check below run only when response is not null, so
        // a direct Java call with a null response skips both.
        if (ssotoken == null && response != null)
        {
            auditEventPublisher.tryPublish("access", new AMAccessAuditEventBuilder()
                .forHttpServletRequest(request)
                .timestamp(startTime)
                .transactionId(AuditRequestContext.getTransactionIdValue())
                .eventName(AuditConstants.EventName.AM_ACCESS_OUTCOME)
                .component(AuditConstants.Component.OAUTH)
                .userId(Authentificate.whois(request))
                .response(AccessAuditEventBuilder.ResponseStatus.FAILED, "401", System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS)
                .toEvent());

            return Response.status(401).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Authentification required: {0}\r\n{1}", request.getHeader("Authorization"), Authentificate.getError(request)))).build();
        }

        String token = null;
        if (StringUtils.isNotBlank(tokenIn))
        {
            token = Crypt.decryptLocal(tokenIn);
            logger.info("revoke clear decrypt {}", tokenIn);
        }

        // If decryption yields null, or no token was given, the raw input is used.
        if (token == null) token = tokenIn;

        // Only the part before the first colon is kept, so abc:def becomes abc.
        if (token != null) token = token.split(":")[0];

        try
        {
            SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
            // A blank uuid targets the caller's own identity. Naming another identity requires the
            // caller to be a super user in SessionService; otherwise 403 is audited and returned.
            if (StringUtils.isBlank(uuid))
            {
                uuid = getMasterUUID(request);
            } else
            {
                if (response != null) if (!InjectorHolder.getInstance(SessionService.class).isSuperUser(getMasterUUID(request)))
                {
                    auditEventPublisher.tryPublish("access", new AMAccessAuditEventBuilder()
                        .forHttpServletRequest(request)
                        .timestamp(startTime)
                        .transactionId(AuditRequestContext.getTransactionIdValue())
                        .eventName(AuditConstants.EventName.AM_ACCESS_OUTCOME)
                        .component(AuditConstants.Component.OAUTH)
                        .userId(StringUtils.isBlank(uuid) ? Authentificate.whois(request) : Authentificate.whois(request) + ": " + uuid)
                        .response(AccessAuditEventBuilder.ResponseStatus.FAILED, "403", System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS)
                        .toEvent());

                    return Response.status(403).entity(StringEscapeUtils.escapeHtml4(MessageFormat.format("Authentification required: {0}\r\n{1}", request.getHeader("Authorization"), Authentificate.getError(request)))).build();
                }
            }
            // All lookups and deletions below run with the admin token, for the identity named by
            // uuid.
            AMIdentity idm = IdUtils.getIdentity(atoken, uuid);
            for (Session session : SessionList.getSessions(uuid))
            {
                // First pass, over the identity's sessions: without a token, every session but the
                // caller's current one is destroyed; with a token, only the session whose id
                // equals the decoded token. Hashes and refresh tokens are not matched in this
                // pass.
                if ((StringUtils.isBlank(tokenIn) && (Authentificate.getToken(request) == null || !StringUtils.equals(Authentificate.getToken(request).getTokenID().toString(), session.getID().toString()))) ||
                    ((!StringUtils.isBlank(tokenIn) && StringUtils.equals(token, session.getID().toString()))))
                    destroy(session);
            }
            Map<Session, String> session2refresh_token = getAccessTokens(idm);
            for (Map.Entry<Session, String> entry : session2refresh_token.entrySet())
            {
                Session session = entry.getKey();
                // The second pass, over access-token sessions, accepts five matches: a blank token
                // (all but the caller's session), an equal id, an equal SHA-256 of the id, a
                // refresh token starting with the token, or a SHA-256 of the refresh token
                // starting with it. Example: the first eight hex digits of a refresh token's hash
                // revoke that session and every other whose hash shares the prefix.
                if ((StringUtils.isBlank(token) && (Authentificate.getToken(request) == null || !StringUtils.equals(Authentificate.getToken(request).getTokenID().toString(), session.getID().toString()))) ||
                    (!StringUtils.isBlank(token) && StringUtils.equals(token, session.getID().toString())) ||
                    (!StringUtils.isBlank(token) && StringUtils.equals(token, Hashing.sha256().hashString(session.getID().toString(), StandardCharsets.UTF_8).toString())) ||
                    (!StringUtils.isBlank(token) && StringUtils.startsWith(entry.getValue(), token)) ||
                    (!StringUtils.isBlank(token) && !StringUtils.isBlank(entry.getValue()) && StringUtils.startsWith(Hashing.sha256().hashString(entry.getValue(), StandardCharsets.UTF_8).toString(), token)))
                {
                    destroy(session);
                    try
                    {
                        // The refresh token tied to a revoked session is destroyed too, and any
                        // failure there is ignored.
                        new refresh_token(entry.getValue()).destroy(request);
                    } catch (Throwable e) {}
                }
            }
            for (refresh_token rt : getRefreshTokens(idm))
            {
                // Third pass: refresh tokens tied to an access-token session were handled above.
                // Of the rest, a blank token removes all of them; otherwise only those whose uid,
                // or its SHA-256, starts with the token are removed.
                if (session2refresh_token.containsValue(rt.getUID())) continue;
                if (StringUtils.isBlank(token) || (StringUtils.startsWith(rt.getUID(), token) || StringUtils.startsWith(Hashing.sha256().hashString(rt.getUID(), StandardCharsets.UTF_8).toString(), token)))
                    try
                    {
                        new refresh_token(rt.getUID()).destroy(request);
                    } catch (Throwable e) {}
            }
            auditEventPublisher.tryPublish("access", new AMAccessAuditEventBuilder()
                    .forHttpServletRequest(request)
                    .timestamp(startTime)
                    .transactionId(AuditRequestContext.getTransactionIdValue())
                    .eventName(AuditConstants.EventName.AM_ACCESS_OUTCOME)
                    .component(AuditConstants.Component.OAUTH)
                    .userId(StringUtils.isBlank(uuid) ? Authentificate.whois(request) : Authentificate.whois(request) + ": " + uuid)
                    .response(AccessAuditEventBuilder.ResponseStatus.SUCCESSFUL, "200", System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS)
                    .toEvent());

            return null;
        } catch (Exception e)
        {
            logger.error("{} {} {}", Authentificate.getToken(request), Dump.toString(request), e);
            throw new WebApplicationException(e);
        }
    }

}
