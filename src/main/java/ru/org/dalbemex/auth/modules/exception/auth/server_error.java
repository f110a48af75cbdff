/*
 * Authorization-module OAuth error with no logic of its own; the inherited constructor reports it,
 * and the class name server_error is the error code.
 */
package ru.org.dalbemex.auth.modules.exception.auth;

import com.sun.identity.authentication.spi.AuthLoginException;

import ru.org.dalbemex.auth.modules.OAuth2Auth;
import ru.org.dalbemex.auth.modules.exception.error;

public class server_error extends error {
	private static final long serialVersionUID = 1L;

	public server_error(OAuth2Auth lm, String descr)  throws AuthLoginException {
		super(lm, descr);
	}

}
