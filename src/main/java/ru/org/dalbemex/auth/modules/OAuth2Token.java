/*
 * Authenticates an OAuth2 client by handing the whole grant exchange to Permission.access_token,
 * which returns the client's principal. A non-null principal ends the module with success, and
 * null returns 0. Before the exchange the request's code is recorded as the failed user id and a
 * custom error page is set, so both are in place if it throws. error exceptions pass through, and
 * any other exception becomes invalid_grant carrying the exception text.
 */
package ru.org.dalbemex.auth.modules;

import com.iplanet.dpro.session.Session;
import com.sun.identity.authentication.service.LoginState;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.shared.datastruct.CollectionHelper;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.auth.modules.exception.error;
import ru.org.dalbemex.auth.modules.exception.token.invalid_grant;
import ru.org.dalbemex.oauth.v2.data.Permission;

/**
	Authenticates a client by exchanging an OAuth2 grant
	(see Permission.access_token).
*/
public class OAuth2Token extends OAuth2AMLoginModule
{
    public static Logger logger = LoggerFactory.getLogger(OAuth2Token.class);

    public void init(Subject subject, Map sharedState, Map options)
    {
        super.init(subject, sharedState, options);
        
    	try
		{
    		// A missing option falls back to the "0" default, and a non-numeric value makes
    		// parseInt throw, which the catch turns into level 0.
    		this.setAuthLevel(Integer.parseInt(CollectionHelper.getMapAttr(options,
                "ru.org.dalbemex.auth.modules.OAuth2Token.authlevel", "0")));
		}
		catch (Exception e) {this.setAuthLevel(0);}
    }

    public Session		codeSession;
    public LoginState	ls;

	public int process(Callback[] in_callbacks, int state)
	throws AuthLoginException
	{
        HttpServletRequest	req = getHttpServletRequest();

	    if (req == null)
	    {
	    	 // Returns before the login state is read or changed, so nothing is recorded for a
	    	 // call without a request.
	    	 return 0;
	    }

	    ls    	= getLoginState(OAuth2Token.class.getName());

	    //remember the code as failed user id
	    ls.setFailedUserId(req.getParameter("code"));
		
		//custom error template
		ls.setModuleErrorTemplate("OAuth2Token.error.jsp");

		try
		{
			//return principal, if not null then success
			userPrincipal = Permission.access_token(this);

			if (userPrincipal != null)
			{
				return -1;
			}	

			return 0;
		}
		catch (error e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// The message carries the exception's class and text, e.g. "unknown error:
			// java.lang.NullPointerException".
			throw new invalid_grant(this, "unknown error: " + e.toString());
		}
	}

    //client_id user principal
    OAuth2Principal		userPrincipal = null;
    
    /**
     * Null until Permission.access_token returns a principal.
     */
    public Principal getPrincipal()
    {
    	return userPrincipal;
    }
}
