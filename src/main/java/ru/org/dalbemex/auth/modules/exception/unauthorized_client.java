/*
 * OAuth error any login module can raise; the inherited constructor reports it by module type, and
 * unauthorized_client is the code.
 */
package ru.org.dalbemex.auth.modules.exception;

import com.sun.identity.authentication.spi.AuthLoginException;

import ru.org.dalbemex.auth.modules.OAuth2AMLoginModule;

public class unauthorized_client extends error {
	private static final long serialVersionUID = 1L;

	public unauthorized_client(OAuth2AMLoginModule lm, String desc) throws AuthLoginException {
		super(lm, desc);
	}

}
