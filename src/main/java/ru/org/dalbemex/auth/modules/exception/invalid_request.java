/*
 * Generic OAuth error usable from any login module; the base constructor chooses how to report it
 * from the module's concrete type.
 */
package ru.org.dalbemex.auth.modules.exception;

import com.sun.identity.authentication.spi.AuthLoginException;

import ru.org.dalbemex.auth.modules.OAuth2AMLoginModule;

public class invalid_request extends error {
	private static final long serialVersionUID = 1L;
	public invalid_request(OAuth2AMLoginModule lm, String desc) throws AuthLoginException {
		super(lm, desc);
	}

}
