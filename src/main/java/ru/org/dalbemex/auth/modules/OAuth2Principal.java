/*
 * An immutable Principal holding the name given at construction; getName and toString both return
 * that name, null included.
 */
package ru.org.dalbemex.auth.modules;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal of the OAuth2 modules: the name they authenticated.
 */
public class OAuth2Principal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public OAuth2Principal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
