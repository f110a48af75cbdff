package ru.org.dalbemex.servlets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import ru.org.dalbemex.idm.User;

/**
 * Finds the caller's session: the access token of "Authorization: Bearer" or of the access_token
 * parameter, or, when asked, the OpenAM session cookie. What was found, or why nothing was, is kept
 * on the request.
 */
public class Authentificate {
    static final String TOKEN = Authentificate.class.getName();
    static final String ERROR = TOKEN.concat(".error");

    public static SSOToken getToken(HttpServletRequest request) {
        return getToken(request, false);
    }

    public static SSOToken getToken(HttpServletRequest request, boolean cookie) {
        SSOToken token = (SSOToken) request.getAttribute(TOKEN);
        if (token != null) return token;
        String id = request.getHeader("Authorization");
        id = StringUtils.startsWithIgnoreCase(id, "Bearer ") ? id.substring(7).trim() : request.getParameter("access_token");
        try {
            SSOTokenManager manager = SSOTokenManager.getInstance();
            if (StringUtils.isNotBlank(id)) {
                token = manager.createSSOToken(id);
            } else if (cookie) {
                token = manager.createSSOToken(request);
            } else {
                request.setAttribute(ERROR, "no access token");
                return null;
            }
            if (!manager.isValidToken(token)) {
                request.setAttribute(ERROR, "token is not valid");
                return null;
            }
            request.setAttribute(TOKEN, token);
            return token;
        } catch (SSOException e) {
            request.setAttribute(ERROR, e.getMessage());
            return null;
        }
    }

    public static String getError(HttpServletRequest request) {
        return (String) request.getAttribute(ERROR);
    }

    /**
     * The caller for logs: address and, when the request carries a valid token, its hashed id.
     */
    public static String whois(HttpServletRequest request) {
        SSOToken token = getToken(request);
        return token == null ? request.getRemoteAddr() : request.getRemoteAddr().concat(" ").concat(User.debugToken(token));
    }
}
