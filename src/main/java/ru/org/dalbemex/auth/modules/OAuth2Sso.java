/*
 * Signs a user in from an existing session that already carries an OAuth2 acceptance, after the
 * user confirms it. On the first process call, the IDToken1 parameter names the session; its
 * stored acceptance is parsed into a Permission, checked for an identity and an "sso" scope, and a
 * confirmation page is shown. On the next call the submitted answer must be Accept, and the
 * principal becomes the identity's universal id. The permission and userToken fields carry data
 * from the first pass to the second, so both calls must reach the same instance. Failures are
 * logged with the token shortened by User.debugToken and rethrown as AuthLoginException.
 */
package ru.org.dalbemex.auth.modules;

import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.service.LoginState;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.authentication.spi.PagePropertiesCallback;
import com.sun.identity.authentication.spi.UserNamePasswordValidationException;
import com.sun.identity.shared.datastruct.CollectionHelper;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.oauth.v2.data.Permission;

/**
 * login sso user
 */
public class OAuth2Sso extends OAuth2AMLoginModule
{
    public static Logger logger = LoggerFactory.getLogger(OAuth2Sso.class);
    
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
    		// parseInt throw, which the catch turns into level 0.
    		this.setAuthLevel(Integer.parseInt(CollectionHelper.getMapAttr(options,
                "ru.org.dalbemex.auth.modules.OAuth2Sso.authlevel", "0")));
		}
		catch (Exception e) {this.setAuthLevel(0);}
    }
    
    public  Permission	permission = null;
    public  LoginState	ls;

    /**
     * Kept as a field so the failure log can show it when no session token was obtained.
     */
    String sid;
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
        try
        {
	        ls    	= getLoginState(OAuth2Sso.class.getName());
			ls.setSessionUpgrade(false);

	        HttpServletRequest req = getHttpServletRequest();
	        
	        if (req == null)
	        {
	            return 0;
	        }
	        
	        try
	        {
	        	Callback[] cb = ls.getSubmittedInfo();
	        	
	        	if (cb == null)
	        	{
	        		sid = req.getParameter("IDToken1");
		        	
		        	// Without a token id there is nothing to convert, so the module returns 0
		        	// without a session lookup.
		        	if (StringUtils.isBlank(sid))
		        	{
		        		return 0;
		        	}

                    //check user token
                    userToken  = SSOTokenManager.getInstance().createSSOToken(sid.replaceFirst("^\\d{2}(.*)$", "$1"), req.getRemoteAddr());
	        		
	        		String accept      = userToken.getProperty("am.protected.oauth2.accept");
	        		
	        		// Returns 0 when the session carries no stored OAuth2 acceptance.
	        		if (accept == null)
	        		{
	        			return 0;
	        		}
	        		
	        		//get identity
	        		permission = Permission.fromString(accept);
	        		
	        		if (permission.getIdentity() == null)
	        		{
	        			throw new UserNamePasswordValidationException("identity null");
	        		}
	        		
	        		//need check scope for sso
	        		Set<String>	sc = permission.getScope();
	        		
	        		// Null or empty scope passes; otherwise it must contain "sso" unless the
	        		// Permission is trusted, e.g. scope {"profile"} with trust false is denied.
	        		if (sc != null && ! sc.isEmpty() && ! sc.contains("sso") && ! permission.trust)
	        		{
	        			throw new UserNamePasswordValidationException("scope denied");
	        		}
	        		
	        		//need user interation

		              cb = new Callback[] {
		              		new PagePropertiesCallback("Confirm", "Please authorize",
	                null, 600, "Login.jsp", false, null),
		                 new ConfirmationCallback("Please authorize convert access_token to sso token",
		                    ConfirmationCallback.INFORMATION,
		                    new String[] {"Decline", "Accept"},
		                    0)};
		            
	                         // The confirmation must stay at index 1 with Decline at 0 and Accept
	                         // at 1; the check after the page is posted reads that slot.
	                         callbackHandler.handle(cb);            

	            //goto return state
	            return 0;
	        	}

			    //check cb
	    		if (cb == null || cb.length <= 1 || ! (cb[1] instanceof ConfirmationCallback) ||
		                ((ConfirmationCallback)cb[1]).getSelectedIndex() != 1 )
				       throw new UserNamePasswordValidationException("invalid authorize");
	    			
	    		//grant access
	    		userPrincipal = new OAuth2Principal(permission.getIdentity().getUniversalId());
            
		        // Reached only when the submitted answer at index 1 is Accept; the identity comes
		        // from the Permission parsed on the first pass.
		        return -1;
	        }
	        catch (Exception e)
	        {
	        	//hide or protect tokens id
	        	logger.warn("{} access_token=({}): {}",
					e instanceof AuthLoginException ? ((AuthLoginException)e).getMessage() : "error",
					userToken == null ? sid : User.debugToken(userToken), e.toString());
	        	
                // AuthLoginException is rethrown as is; any other exception is wrapped so process
                // only throws what it declares.
                throw e instanceof AuthLoginException ? (AuthLoginException)e : 
	            	new UserNamePasswordValidationException(e);
	        }
        }
        catch (Throwable e)
        {
            // Rethrows anything unchanged.
            throw e;
        }
    }

    /**
     * Null until the user accepts; getPrincipal returns it.
     */
    Principal		userPrincipal = null;
    
    public Principal getPrincipal()
    {
    	return userPrincipal;
    }
}
