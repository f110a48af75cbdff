/*
 * Turns a session, a refresh token or a user-agent string into string-keyed maps of display
 * fields; the two token mappings may throw any exception.
 */
package ru.org.dalbemex.oauth.v2.jaxrs;

import com.iplanet.dpro.session.Session;
import com.sun.identity.idm.AMIdentity;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import ru.org.dalbemex.oauth.v2.data.refresh_token;

public interface TokenMapper {
    Map<String, Object> mapSession(Session session, AMIdentity amIdentity, HttpServletRequest request) throws Exception;
    Map<String, Object> mapRefreshToken(refresh_token refreshToken) throws Exception;
    Map<String, Object> session2agent(String ua);
}
