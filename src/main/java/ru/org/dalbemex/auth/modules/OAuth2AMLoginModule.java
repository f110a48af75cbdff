package ru.org.dalbemex.auth.modules;

import com.sun.identity.authentication.spi.AMLoginModule;

import java.util.Map;

import javax.security.auth.Subject;

/**
 * Base for the OAuth2 modules here: it only keeps the configured options map so that subclasses
 * can read settings such as their auth level.
 */
public abstract class OAuth2AMLoginModule extends AMLoginModule
{
    /** option for login module */
    public Map         options;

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
        // The map reference is kept as given, so any later change to that map is seen here.
        this.options    = options;
    }
}
