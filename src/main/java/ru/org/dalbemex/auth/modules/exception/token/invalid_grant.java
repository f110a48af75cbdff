/*
 * OAuth error accepted only from the token module; the base class attaches an error access_token
 * to the request, with code invalid_grant.
 */
package ru.org.dalbemex.auth.modules.exception.token;

import com.sun.identity.authentication.spi.AuthLoginException;

import ru.org.dalbemex.auth.modules.OAuth2Token;
import ru.org.dalbemex.auth.modules.exception.error;

public class invalid_grant extends error {
	private static final long serialVersionUID = 1L;

	public invalid_grant(OAuth2Token lm, String desc) throws AuthLoginException {
		super(lm, desc);
	}

}
