/*
 * Registers the OAuth2 resource, the request filter and a binder with the JAX-RS runtime; the
 * binder supplies one shared TokenMapperImpl wherever a TokenMapper is injected.
 */
package ru.org.dalbemex.oauth.v2.jaxrs;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Singleton;
import javax.ws.rs.core.Application;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class OAuth2Application extends Application {
    public Set<Class<?>> getClasses() {
        final Set<Class<?>> s = new HashSet<>();
        s.add(OAuth2.class);
        s.add(RequestFilter.class);
        s.add(OAuth2Binder.class);
        return s;
    }

    public static class OAuth2Binder extends AbstractBinder {

        @Override
        protected void configure() {
            bind(TokenMapperImpl.class).to(TokenMapper.class).in(Singleton.class);
        }
    }
}
