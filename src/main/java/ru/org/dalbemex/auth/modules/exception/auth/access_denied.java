/*
 * OAuth error that only the authorization module can raise; the base error constructor does all
 * the reporting, using access_denied as the error code.
 */
package ru.org.dalbemex.auth.modules.exception.auth;

import com.sun.identity.authentication.spi.AuthLoginException;

import ru.org.dalbemex.auth.modules.OAuth2Auth;
import ru.org.dalbemex.auth.modules.exception.error;

public class access_denied extends error {
	private static final long serialVersionUID = 1L;

	public access_denied(OAuth2Auth lm, String descr)  throws AuthLoginException {
		super(lm, descr);
	}

}
