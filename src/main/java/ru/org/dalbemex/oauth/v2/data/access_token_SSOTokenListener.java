/*
 * Session token listener that logs the token ID and event type when a token goes away; any
 * throwable raised while doing so is logged instead of propagating.
 */
package ru.org.dalbemex.oauth.v2.data;

import com.iplanet.sso.SSOTokenEvent;
import com.iplanet.sso.SSOTokenListener;

public class access_token_SSOTokenListener implements SSOTokenListener {
    @Override
    public void ssoTokenChanged(SSOTokenEvent event) {
        try {

            if (event.getType()<4) {	// idle, expire, destroy
                access_token.logger.info("destroy {} by {}", event.getToken().getTokenID().toString(), event.getType());
            }
        } catch (Throwable e) {
            access_token.logger.error("destroy {}",event.getToken().getTokenID().toString(), e);
        }
    }    
    
}
