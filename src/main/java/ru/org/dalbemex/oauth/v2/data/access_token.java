/*
 * Token endpoint response body, which also records itself and the subject's realm and uid as
 * request attributes. Separate constructors build an error body, a user session token whose
 * permission is written back to the session, or a client token from a client's SSO token.
 */
package ru.org.dalbemex.oauth.v2.data;

import com.iplanet.am.sdk.AMException;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.service.AuthException;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.sm.DNMapper;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.auth.modules.OAuth2Token;
import ru.org.dalbemex.auth.modules.exception.error;

public class access_token {
    public static Logger logger = LoggerFactory.getLogger(access_token.class);
    public String access_token,token_type,refresh_token=null, id_token, error, error_description;
    /**
     * Null unless built from a client, and hasCache returns it as is.
     */
    Boolean cache=null;
    public Integer expires_in;
    public access_token() {}
    /**
     * Every constructor except the no-argument one chains here, so creating a body publishes it on
     * the request and replaces any earlier one.
     */
    public access_token(HttpServletRequest request, String realm, String uid) {
        this();
        request.setAttribute(access_token.class.getName(), this);
        request.setAttribute(access_token.class.getName()+".realm", realm);
        request.setAttribute(access_token.class.getName()+".uid", uid);
    }
    public access_token(error e, HttpServletRequest request, String descr) {
        this(request, null, null);
        error=e.toString();
        error_description=StringUtils.isNotBlank(descr)?descr:e.toString().replace("_", " ");
    }
    public access_token(error e, HttpServletRequest request) {
        this(request, null, null);
        error=e.toString();
        error_description=e.toString().replace("_", " ");
    }
    public access_token(OAuth2Token lm, Permission permission) throws AuthLoginException, SessionException, AuthException, AMException, SSOException, IdRepoException {
        this(lm.getHttpServletRequest(),DNMapper.orgNameToRealmName(permission.getIdentity().getRealm()), permission.getUid());
        access_token=lm.getSessionId();
        lm.ls.populateDefaultUserAttributes();
        // Session limits are in minutes: a max of 120 and an idle time of 30 give 1800 seconds; a
        // non-positive minimum gives 3600.
        expires_in=(int) (Math.min(lm.ls.getMaxSession(),lm.ls.getIdleTime())<=0?3600:Math.min(lm.ls.getMaxSession(),lm.ls.getIdleTime())*60);
        token_type="Bearer";
        // Updated before serializing, so the stored session property carries the new login time.
        permission.ac=System.currentTimeMillis(); // refresh login time
        lm.setUserSessionProperty("am.protected.oauth2.accept", permission.toString());
    }
    public access_token(HttpServletRequest request, client_id clientId) throws SSOException, IdRepoException {
        this(request, clientId.getIdentity().getRealm(), clientId.getIdentity().getName());
        SSOToken token=clientId.getToken();
        access_token=token.getTokenID().toString();
        token_type="Bearer";
        // Also copied onto the token as a session property.
        cache=clientId.getIplanetAmSessionCaching();
        token.setProperty("oauth2.iplanet-am-session-caching.identity",cache.toString());
        // Time left is in seconds and idle time in minutes: 5000 and 30 give min(5000, 1800) =
        // 1800.
        expires_in=(int) (Math.min(token.getTimeLeft(),token.getMaxIdleTime()*60l)<=0?3600:Math.min(token.getTimeLeft(),token.getMaxIdleTime()*60l));
    }
    public Boolean hasCache() {
            return cache;
    }

}
