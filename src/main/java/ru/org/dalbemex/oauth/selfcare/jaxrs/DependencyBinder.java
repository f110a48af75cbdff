/*
 * Registers ScopeProvider with HK2 as its own contract in singleton scope, so scopes.properties is
 * read once and every injection point shares the same instance.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import javax.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

import ru.org.dalbemex.oauth.selfcare.data.ScopeProvider;

public class DependencyBinder extends AbstractBinder {
    @Override
    protected void configure() {
        bindAsContract(ScopeProvider.class).in(Singleton.class);
    }
}
