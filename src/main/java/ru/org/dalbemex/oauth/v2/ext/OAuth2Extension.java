/*
 * Declares the hooks an optional extension implements to join OAuth2 token handling. The hooks are
 * a callback when a refresh token is destroyed for a given reason, reordering of refresh-token and
 * session maps against an access token, additions to profile data, refresh-token cleanup across
 * both maps, and enrichment of a permission. Most hooks also receive the servlet request.
 */
package ru.org.dalbemex.oauth.v2.ext;

import com.iplanet.dpro.session.Session;
import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import ru.org.dalbemex.oauth.v2.data.Permission;
import ru.org.dalbemex.oauth.v2.data.access_token;
import ru.org.dalbemex.oauth.v2.data.refresh_token;

public interface OAuth2Extension {
    void refreshTokenOnDestroy(refresh_token refreshToken, refresh_token.DestroyReason reason, HttpServletRequest request);
    <V extends Comparable<? super V>> Map<refresh_token, V> sortMapRefreshToken(Map<refresh_token, V> map, access_token at);
    Map<Session, String> sortMapSessionRefreshToken(Map<Session, String> map, access_token at);
    Map<String, Object> enrichProfileData(Map<String, Object> map, HttpServletRequest request, AMIdentity caller, AMIdentity cached) throws SSOException, IdRepoException;
    void cleanupRefreshToken(Map<refresh_token, Long> refreshTokenMap, Map<Session, String> sessionRefreshTokenMap, refresh_token refreshToken, access_token at, Integer id, HttpServletRequest request);
    void enrichPermission(Permission permission, HttpServletRequest request);
}
