/*
 * Checks and revokes STS-issued tokens by an ID given as the raw query string, which must parse as
 * a UUID and is matched against the STRING_FIFTEEN field in the token store. GET reports whether
 * any match exists and DELETE removes each match. Both answer with JSON holding the UUID and a
 * boolean status. An unparsable query yields status false.
 */
package ru.org.dalbemex.oauth.v2.jaxrs;

import com.google.inject.Key;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.forgerock.openam.sts.tokengeneration.CTSTokenPersistence;
import org.forgerock.openam.sts.tokengeneration.config.TokenGenerationServiceInjectorHolder;
import org.forgerock.openam.sts.user.invocation.STSIssuedTokenState;
import org.forgerock.openam.tokens.CoreTokenField;
import org.forgerock.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class JTI {
	private static Logger logger = LoggerFactory.getLogger(JTI.class);
	/**
	 * Looked up once from the token-generation injector when the class loads, then shared by all
	 * requests.
	 */
	static CTSTokenPersistence store = TokenGenerationServiceInjectorHolder.getInstance(Key.get(CTSTokenPersistence.class));

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/")
	public String check(@Context UriInfo uriInfo) {
		UUID jti = null;
		Boolean res = false;
		try {
			// The whole query must be the UUID itself; a form like ?jti=... or a missing query
			// throws here and leaves jti null.
			jti = UUID.fromString(uriInfo.getRequestUri().getQuery());
			List<STSIssuedTokenState> tokens = store.listTokens(QueryFilter.equalTo(CoreTokenField.STRING_FIFTEEN, jti.toString()));
			logger.debug("found {}: {}", jti, tokens != null ? tokens.size(): 0);
			res = tokens != null && tokens.size() > 0;
		} catch (Throwable e) {
			logger.warn("{}: {}", uriInfo.getRequestUri().getQuery(), e.getMessage());
			// past the parse it is the token store that failed: an error, not a false status
			if (jti != null) throw new WebApplicationException(e);
		}
		// When parsing failed, %s renders the null jti as the text null, giving
		// {"jti":"null","status":false}.
		return String.format("{\"jti\":\"%s\",\"status\":%b}", jti, res);
	}

	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/")
	public String revoke(@Context UriInfo uriInfo) {
		UUID jti = null;
		Boolean res = false;
		try {
			jti = UUID.fromString(uriInfo.getRequestUri().getQuery());
			List<STSIssuedTokenState> tokens = store.listTokens(QueryFilter.equalTo(CoreTokenField.STRING_FIFTEEN, jti.toString()));
			// Status becomes true once at least one token is deleted; if a later delete throws,
			// the tokens already deleted stay deleted and the request fails.
			if (tokens != null) for(STSIssuedTokenState stsIssuedTokenState: tokens) {
				store.deleteToken(stsIssuedTokenState.getTokenId());
				logger.debug("delete {}: {}", jti, stsIssuedTokenState.getTokenId());
				res = true;
			}
		} catch (Throwable e) {
			logger.warn("{}: {}", uriInfo.getRequestUri().getQuery(), e.getMessage());
			// past the parse it is the token store that failed: an error, not a false status
			if (jti != null) throw new WebApplicationException(e);
		}
		return String.format("{\"jti\":\"%s\",\"status\":%b}", jti, res);
	}
}
