/*
 * Creates one OAuth2Extension from a class named in a system property, once at class
 * initialization, and returns that same instance to all callers.
 */
package ru.org.dalbemex.oauth.v2.ext;

import com.iplanet.am.util.SystemProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2ExtensionHolder {
    private final static Logger logger = LoggerFactory.getLogger(OAuth2ExtensionHolder.class);
    private static final OAuth2Extension INSTANCE = initExtenstion();

    private static OAuth2Extension initExtenstion() {
        // The key is the interface's full name plus ".class", i.e.
        // ru.org.dalbemex.oauth.v2.ext.OAuth2Extension.class.
        String className = SystemProperties.get(OAuth2Extension.class.getName().concat(".class"));
        if (className != null) try {
            return (OAuth2Extension) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            logger.error("error initializing oauth2 extension hook", e);
        }
        // Null when the property is unset or any reflective step fails, so callers of
        // getExtenstion must handle null.
        return null;
    }

    public static OAuth2Extension getExtenstion() {
        return INSTANCE;
    }
}
