/*
 * Builds custom OpenID Connect claims from the OAuth permission stored on the session. The realm's
 * JWT token service config supplies the token lifetime and the claim map. Each mapped claim is
 * filled from a quoted literal, identity attributes, permission properties or session properties,
 * tried in that order. Subject, audience, realm, scope, trust and status claims are added
 * afterwards; sub, trust and status are added only when the mapping left them unset.
 */
package ru.org.dalbemex.oauth.v2.data;

import com.google.common.base.Joiner;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.sm.DNMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.forgerock.openam.sts.TokenCreationException;
import org.forgerock.openam.sts.config.user.OpenIdConnectTokenConfig;
import org.forgerock.openam.sts.rest.config.user.RestSTSInstanceConfig;
import org.forgerock.openam.sts.tokengeneration.config.TokenGenerationServiceInjectorHolder;
import org.forgerock.openam.sts.tokengeneration.oidc.DefaultOpenIdConnectTokenClaimMapper;
import org.forgerock.openam.sts.tokengeneration.state.RestSTSInstanceState;
import org.forgerock.openam.sts.tokengeneration.state.STSInstanceStateProvider;
import org.forgerock.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STSMapper extends DefaultOpenIdConnectTokenClaimMapper {
	private static final Logger logger = LoggerFactory.getLogger(STSMapper.class);		
		public Map<String, String> getCustomClaims(SSOToken token, Map<String, String> claimMap) throws TokenCreationException {
			Map<String, String> res = new HashMap<String, String>();	
			try {
				// Reads the permission that was written under this session property when the
				// access token was issued.
				Permission p=Permission.fromString(token.getProperty("am.protected.oauth2.accept",true));
				String realm=DNMapper.orgNameToRealmName(p.org);
				AMIdentity amIdentity=p.getIdentity();
				Boolean isExists=false;
				if (null!=amIdentity) {
				STSInstanceStateProvider<RestSTSInstanceState> instance = TokenGenerationServiceInjectorHolder.getInstance(Key.get(new TypeLiteral<STSInstanceStateProvider<RestSTSInstanceState>>() {}));
				// The STS instance id is the realm without its leading slash plus "/jwt", so realm
				// "/r1" gives "r1/jwt".
				RestSTSInstanceState state = instance.getSTSInstanceState( realm.substring(1)+"/jwt", realm);
				RestSTSInstanceConfig config = state.getConfig();	
				OpenIdConnectTokenConfig openid_config = config.getOpenIdConnectTokenConfig();
				// Expiry in epoch seconds: a current time of 1000 s and a 600 s lifetime give exp
				// "1600".
				res.put("exp", Long.toString((System.currentTimeMillis()/1000l)+openid_config.getTokenLifetimeInSeconds()) );
				try {
					final Map<String, String> configuredClaimMap = openid_config.getClaimMap();				
					Map<String, Set<String>> idAttributes=new HashMap<String, Set<String>>();
					// Only attributes named as claim-map values are fetched; an identity that does
					// not exist contributes just its name, as uid.
					isExists=amIdentity.isExists();
					if (isExists) {
					idAttributes.putAll(amIdentity.getAttributes(new HashSet<String>(configuredClaimMap.values())));						
					} else {
						if (StringUtils.isNotBlank(amIdentity.getName())) idAttributes.put("uid", Collections.singleton(amIdentity.getName()));
					}
					Map<String, String> joinedMappings = joinMultiValues(idAttributes);
					for (Map.Entry<String, String> claimMapEntry : configuredClaimMap.entrySet()) {
						if (claimMapEntry.getValue().isEmpty() || "null".equals(claimMapEntry.getValue())) {
							res.put(claimMapEntry.getKey(), null);
						} else if (claimMapEntry.getValue().matches("\"(.*)\"")) {
							// A quoted mapping is a literal: a mapping of "\"x\"" yields the claim
							// value x.
							res.put(claimMapEntry.getKey(), claimMapEntry.getValue().replaceAll("\"(.*)\"", "$1"));
						} else if (!StringUtils.isEmpty(joinedMappings.get(claimMapEntry.getValue()))) {
							// Identity attributes come first, then permission properties, then
							// session properties as the last resort.
							res.put(claimMapEntry.getKey(), joinedMappings.get(claimMapEntry.getValue()));
						} else if (!StringUtils.isEmpty(p.props.get(claimMapEntry.getValue()))){
							res.put(claimMapEntry.getKey(), p.props.get(claimMapEntry.getValue()));
						} else {
							res.put(claimMapEntry.getKey(), token.getProperty(claimMapEntry.getValue(), true));
						}
					}
				} catch (IdRepoException|SSOException e) {
					// Identity lookup failures here become a TokenCreationException with code 500
					// instead of being logged.
					throw new TokenCreationException(500, "Exception encountered in claim attribute lookup: " + e, e);
				}
				} 
				// Also runs when the permission has no identity, and in that case the map holds
				// only these entries.
				if (res.get("sub")==null) res.put("sub", p.sub());
				res.put("client_id",p.aud);
				res.put("aud",p.aud);
				res.put("realm",realm);
				// Scopes are joined by single spaces: ["openid", "email"] gives "openid email".
				res.put("scope",String.join(" ", p.sc));
				if (!res.containsKey("trust")) {
					res.put("trust",p.trust.toString());
				}
				// Status comes from isActive only for existing identities; a missing identity
				// reports "true".
				if (!res.containsKey("status") && res.get("status")==null) {
					res.put("status", ""+(isExists?amIdentity.isActive(): true));
				}
			} catch (IOException | SSOException | IdRepoException e) {
				// These failures are only logged, so the caller gets whatever claims were added
				// before the failure, possibly none.
				logger.warn("error get am.protected.oauth2.accept from {}: {}", token, e.toString());
			}
			return res;
		}
		
		/**
		 * Joins each attribute's values with single spaces, skipping nulls: {"g": {"a","b"}} gives
		 * "a b", in set iteration order.
		 */
		protected Map<String, String> joinMultiValues(final Map<String, Set<String>> customClaims) {
			HashMap<String, String> claimMap = new HashMap<String, String>(customClaims.size());
			for (final Map.Entry<String, Set<String>> entry : customClaims.entrySet()) {
				// multiple attribute values are joined to a single space-separated String
				claimMap.put(entry.getKey(), Joiner.on(" ").skipNulls().join(entry.getValue()));
			}
			return claimMap;
		}

}
