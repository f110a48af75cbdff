/*
 * Asks the signed-in user to approve an OAuth2 authorization request, as a login module. process
 * builds a Permission from the request on its first call and looks up the caller's SSO session. If
 * a stored acceptance with the same state exists, or the Permission needs no acceptance, it grants
 * the session's principal; otherwise it shows a consent page and checks the answer on the next
 * call. An SSOException from any of these checks sends the browser to the Login page, carrying
 * selected request parameters and the Permission in an encrypted cookie. The permission,
 * userToken, ls and userPrincipal fields carry state between calls on the same instance.
 */
package ru.org.dalbemex.auth.modules;

import com.iplanet.services.util.Crypt;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.service.LoginState;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.authentication.spi.PagePropertiesCallback;
import com.sun.identity.authentication.spi.RedirectCallback;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.shared.encode.CookieUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.auth.modules.exception.auth.access_denied;
import ru.org.dalbemex.auth.modules.exception.auth.server_error;
import ru.org.dalbemex.auth.modules.exception.auth.temporarily_unavailable;
import ru.org.dalbemex.auth.modules.exception.error;
import ru.org.dalbemex.oauth.v2.data.Permission;
import ru.org.dalbemex.oauth.v2.jaxrs.OAuth2;

public class OAuth2Auth extends OAuth2AMLoginModule
{
    public static Logger logger = LoggerFactory.getLogger(OAuth2Auth.class);
    
    private CallbackHandler    callbackHandler;

    /** user for user token */
    public SSOToken            userToken;

    /**
     * Initialize this LoginModule.
     * 
     * @param subject the <code>Subject</code> to be authenticated
     * @param sharedState a map of shared state to share with other configured
     *        LoginModules
     * @param options options specified in the login server module configuration
     */
    public void init(Subject subject, Map sharedState, Map options)
    {
        super.init(subject, sharedState, options);
        
        this.callbackHandler = getCallbackHandler();

    	try
		{
    		// A missing option falls back to the "0" default, and a non-numeric value makes
    		// parseInt throw, which the catch also turns into level 0.
    		this.setAuthLevel(Integer.parseInt(CollectionHelper.getMapAttr(options,
                "ru.org.dalbemex.auth.modules.OAuth2Auth.authlevel", "0")));
		}
		catch (Exception e) {this.setAuthLevel(0);}
    }

    /**
     * Null until the first process call with a request; after that it is reused, so the session
     * and login_hint checks run only once per instance.
     */
    public Permission	permission = null;
    public LoginState	ls;

    /**
    * Process callbacks for Authentication
    * 
    * @param in_callbacks user supplied callbacks e.g PasswordCallback username
    *        callback
    * @param state current progress in Auth process
    * @return next state
    * @throws AuthLoginException
    */
    public int process(Callback[] in_callbacks, int state)
    throws AuthLoginException
    {
    	HttpServletRequest		req		= getHttpServletRequest();
    	// The hint has any PCR:, ENCR_MSISDN: or MSISDN: prefix already removed; the raw parameter
    	// is read again below where the prefix matters.
    	String					login_hint = req == null ? null : getLoginHint(req);
    	String					accept  = null; // accept string for url

        try
        {
        	// Without an HTTP request there is no browser to show a page to or redirect, so the
        	// module returns 0 before touching the login state.
        	if (req == null) return 0;

        	try
        	{
	            req.setAttribute("SafeURL.ignore", true);
	            
	            ls    	= getLoginState(OAuth2Auth.class.getName());
	            
	        	if (permission == null)
	        	{
	        		//parse url parameter
	        		permission = new Permission();
	        		permission.auth(this);
	        		
					req.setAttribute(Permission.class.getName(), permission);
	        		
	        		//check user token
	                userToken  = SSOTokenManager.getInstance().createSSOToken(req);
					// A serialized Permission stored on the session by an earlier acceptance;
					// blank means the user has not yet accepted this request.
					accept 	   = userToken.getProperty("am.protected." + Permission.class.getName(), true);
	
					if (StringUtils.isNotBlank(accept))
	        		{
	        			Permission	acceptPermission = Permission.fromString(accept);
	
	        			// The stored acceptance is only used when its st value equals the one
	        			// parsed from this request; a mismatch is treated like a missing session
	        			// and goes to the login redirect.
	        			if (! StringUtils.equals(permission.st, acceptPermission.st))
	                    {
	    	                throw new SSOException("invalid state");
	                    }
	    	            
	    	            //all ok
	        			permission = acceptPermission;
	        		}
	
					/*
						if user already authenticated, login_hint is not ignored and
						(login_hint does not match UserToken or login_hint starts with MSISDN:)
						then redirect to login
					*/
	    	        if (StringUtils.isBlank(accept) && StringUtils.isNotBlank(login_hint) &&
						! "1".equals(userToken.getProperty("am.protected.login_hint.ignore")) && (
							(! StringUtils.startsWith(userToken.getProperty("UserToken"), login_hint) &&
								! StringUtils.endsWith(userToken.getProperty("UserToken"), login_hint)
							) ||
							StringUtils.startsWithIgnoreCase(req.getParameter("login_hint"), "MSISDN:")
						))
	                {
	                    // Example: with login_hint "abc", a UserToken of "abc123" or "x-abc" keeps
	                    // the session, while "zzz" forces a new login. A raw hint starting with
	                    // MSISDN: always forces it, even when the stripped number matches the
	                    // session.
	                    throw new SSOException("ForceAuth=true by login_hint");
	                }
	        	}
	
	        	// Null on the first pass; after the consent page is posted back it holds the
	        	// submitted callbacks in the order built below.
	        	Callback[] cb = ls.getSubmittedInfo();	        	
		        
				// The consent page is shown only when nothing was submitted yet, the Permission
				// does not skip acceptance and no stored acceptance was found.
				if (cb == null && ! permission.ignoreAccept() && StringUtils.isBlank(accept))
		        {
		            // need user interation
	
		            ls.setForceAuth(true);
					ls.setSessionUpgrade(false);
		            
		            // Index 2 must stay the ConfirmationCallback with Decline at 0 and Accept at
		            // 1, defaulting to Decline; the check after the page is posted reads exactly
		            // that slot.
		            cb = new Callback[] {
		                new PagePropertiesCallback("Confirm", "Please authorize access",
		                null, 1200, "OAuth2Auth.jsp", false, null),
		                new NameCallback("Request", req.getParameter("scope")),
		                new ConfirmationCallback("Please authorize access",
		                    ConfirmationCallback.INFORMATION,
		                    new String[] {"Decline", "Accept"},
		                    0)};
		            
		            callbackHandler.handle(cb);
	
		            //goto return state
		            return 0;
		        }
	
				// When cb is null here, acceptance was skipped or already stored, so no answer is
				// checked; otherwise anything but Accept at index 2 is refused.
				if (cb != null && (cb.length <= 2 || ! (cb[2] instanceof ConfirmationCallback) ||
		                ((ConfirmationCallback)cb[2]).getSelectedIndex() != 1 ))
				{
				    // forbidden
	                throw new access_denied(this, "The client is not authorized to request an authorization code");
				}
	
				//interation success
				permission.accept(this);
	            
				// grant access
				userPrincipal = userToken.getPrincipal();
		        
		        // -1 ends the module with success, and getPrincipal then returns the session's
		        // principal.
		        return -1;
        	}
	        catch (SSOException e)
	        {
	        	Map<String, String> redirectData = new HashMap<String,String>();
	
	        	//forward to login jsp page
	        	//add all param
	        	String returnURI = (String)req.getAttribute(OAuth2.class.getName().concat(".uri"));
	
	            // Fallback when the OAuth2 endpoint stored no URI; with no query string the result
	            // still ends in "?", e.g. "/auth/authorize?".
	            if (returnURI == null)
	        	{
		        	//make forward request uri
		        	returnURI = req.getRequestURI().concat("?").concat(req.getQueryString() == null ? "" : req.getQueryString());
	        	}
	
	            if (req.getParameter("auth-service") != null)
				{
					redirectData.put("service", uriencode(req.getParameter("auth-service")));
				}
	
	            if (req.getParameter("auth-org") != null)
				{
					redirectData.put("org", uriencode(req.getParameter("auth-org")));
				}
	
	            if (req.getParameter("display") != null)
				{
					redirectData.put("display", uriencode(req.getParameter("display")));
				}
	
	            if (login_hint != null)
				{
					redirectData.put("login_hint", uriencode(login_hint));
				}
				
				// Repeats the null test above so that a login_hint both reaches the Login page and
				// forces a fresh login there.
				if (login_hint != null)
				{
					//force re-authentication when a login_hint is given
					redirectData.put("ForceAuth", "true");
				}
	
	            if (req.getParameter("acr_values") != null)
				{
					redirectData.put("acr_values", uriencode(req.getParameter("acr_values")));
				}
	
	            // The Login page returns the browser to this URI after sign-in, where process runs
	            // again from the start.
	            redirectData.put("goto",  uriencode(returnURI));
	            
	            //store permission in cookie
	        	Cookie	cookie = CookieUtils.newCookie("p", 
					Crypt.encryptLocal(permission.toString()),
					900);
	
	            // The Permission goes into a cookie named "p", encrypted with Crypt.encryptLocal
	            // and given 900 as its age argument.
	            getHttpServletResponse().addCookie(cookie);
	            
	            logger.debug("forward on Login?{}", redirectData);
	            
			    // Redirects by GET to "<context><servlet>/Login", with redirectData as the query
			    // parameters.
			    this.callbackHandler.handle(new Callback[] {
			    		new RedirectCallback(req.getContextPath() + req.getServletPath() + "/Login", redirectData, "GET")});
	
	            // Returns 1 so the module waits in state 1 while the browser is away at the Login
	            // page.
	            return 1;
	        }
        }
        catch (error e)
        {
        	// error instances are rethrown unchanged so they are not replaced by the generic
        	// errors below.
        	throw e;
        }
        catch (AuthLoginException e)
        {
        	throw new temporarily_unavailable(this, "Internal Server Error");
        }
        catch (Exception e)
        {
        	throw new server_error(this, "Internal Server Error");
        }
    }

    /**
     * Drops a PCR:, ENCR_MSISDN: or MSISDN: prefix, e.g. "PCR:abc" gives "abc". The prefix is
     * matched in any case, and every occurrence of it is removed. With no prefix the raw
     * parameter is returned, and it may be null.
     */
    String getLoginHint(HttpServletRequest req)
	{
		if (StringUtils.startsWithIgnoreCase(req.getParameter("login_hint"), "PCR:"))
		{
			return StringUtils.replaceIgnoreCase(req.getParameter("login_hint"), "PCR:", "");
		}

		if (StringUtils.startsWithIgnoreCase(req.getParameter("login_hint"), "ENCR_MSISDN:"))
		{
			return StringUtils.replaceIgnoreCase(req.getParameter("login_hint"), "ENCR_MSISDN:", "");
		}

		if (StringUtils.startsWithIgnoreCase(req.getParameter("login_hint"), "MSISDN:"))
		{
			return StringUtils.replaceIgnoreCase(req.getParameter("login_hint"), "MSISDN:", "");
		}

		return req.getParameter("login_hint");
	}

    public static String uriencode(String in)
    {
    	try
		{
    		// Null becomes "" so the redirect map never holds null; e.g. "a b/c" encodes to
    		// "a+b%2Fc".
    		return in == null ? "" :  URLEncoder.encode(in, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java runtime must support, so this raw-value fallback is
            // not expected to run.
            return in;
        }
    }

    /**
     * Null until process grants access.
     */
    Principal		userPrincipal = null;
    
    public Principal getPrincipal()
    {
    	return userPrincipal;
    }
}
