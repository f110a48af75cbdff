/*
 * Base of all OAuth error exceptions. Its constructors log the cause, publish the error on the
 * current request, then report it according to the login module's type. For the authorization
 * module, out-of-band clients get an error template and a result message attribute, and clients
 * with a return address get a failure URL with error parameters appended. For the token module, an
 * error access_token body is registered on the request. The reported error code is always the
 * subclass's simple name.
 */
package ru.org.dalbemex.auth.modules.exception;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.authentication.spi.AuthLoginException;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import ru.org.dalbemex.auth.modules.OAuth2AMLoginModule;
import ru.org.dalbemex.auth.modules.OAuth2Auth;
import ru.org.dalbemex.auth.modules.OAuth2Token;
import ru.org.dalbemex.oauth.v2.data.access_token;

public abstract class error extends AuthLoginException {
    private static final long serialVersionUID = 1L;
    public String description;
    /**
     * Every other constructor ends here; with a null request nothing is logged or stored.
     */
    public error(Throwable e, HttpServletRequest request) {
        super("OAuth error", e);
        if (null!=request) {
            if (null!=e) OAuth2Auth.logger.warn("{}", request, e);
            // Keyed by the concrete class, so each error type has its own request attribute, and a
            // later error of the same type replaces it.
            request.setAttribute(getClass().getName(), this);
        }
    }
    public error (HttpServletRequest request) {
        this((Throwable)null, request);
    }
    public error (Throwable e, OAuth2AMLoginModule lm, String description) throws AuthLoginException {
        this(e, null==lm?null:lm.getHttpServletRequest());
        // The fallback applies only to blank descriptions: an invalid_request with no description
        // and no cause gives "invalid request".
        this.description=StringUtils.isNotBlank(description)?description:(null!=e?e.toString():toString()).replace("_", " ");
        if (lm instanceof OAuth2Auth) {
            if (null!=((OAuth2Auth)lm).permission && (StringUtils.containsIgnoreCase(((OAuth2Auth)lm).permission.ru, "urn.ietf.wg.oauth.2.0.oob") || null== ((OAuth2Auth)lm).permission.ru || null== ((OAuth2Auth)lm).permission.appName)) {
                // out-of-band application
                ((OAuth2Auth)lm).ls.setModuleErrorTemplate("urn-ietf-wg-oauth-2.0-oob.jsp");
                String message=MessageFormat.format("Denied error={0}&error_description={1}&state={2}&correlation_id={3}", toString(), StringUtils.isBlank(description)?toString():description, OAuth2Auth.uriencode(((OAuth2Auth)lm).permission.st), OAuth2Auth.uriencode(((OAuth2Auth)lm).permission.cid));
                lm.getHttpServletRequest().setAttribute("ru.org.dalbemex.auth.modules.OAuth2Auth.result", message);
                new AuthLoginException(MessageFormat.format("auth error: {0}", toString()));
            } else if ((null!=((OAuth2Auth)lm).permission && null!= ((OAuth2Auth)lm).permission.ru)) {
                // The error is appended to ru with '&', so ru is expected to carry a query
                // string already.
                lm.setLoginFailureURL(MessageFormat.format("{0}&error={1}&error_description={2}", ((OAuth2Auth)lm).permission.ru, OAuth2Auth.uriencode(toString()), OAuth2Auth.uriencode(StringUtils.isBlank(description)?toString():description)));
            }
        } else  if (lm instanceof OAuth2Token) {
            new access_token(this, lm.getHttpServletRequest(), description);
        }

    }
    public error (OAuth2AMLoginModule lm, String description) throws AuthLoginException {
        this((Throwable) null, lm, description);
    }
    @Override
    @JsonProperty("error")
    public String toString() {
        return this.getClass().getSimpleName();
    }
    public access_token getError() {
        access_token e=new access_token();
        e.error=toString();
        // Same fallback as the constructor, minus the cause text: a blank description on
        // unauthorized_client yields "unauthorized client".
        e.error_description=StringUtils.isNotBlank(description)?description:toString().replace("_", " ");
        return e;
    }
}
