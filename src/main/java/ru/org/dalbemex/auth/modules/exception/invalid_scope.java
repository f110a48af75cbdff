/*
 * OAuth error open to any login module; reporting is done by the base constructor, and
 * invalid_scope is the error code.
 */
package ru.org.dalbemex.auth.modules.exception;

import com.sun.identity.authentication.spi.AuthLoginException;

import ru.org.dalbemex.auth.modules.OAuth2AMLoginModule;

public class invalid_scope extends error {
	private static final long serialVersionUID = 1L;
	public invalid_scope(OAuth2AMLoginModule lm, String desc) throws AuthLoginException {
		super(lm, desc);
	}
}
