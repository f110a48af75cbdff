package ru.org.dalbemex.oauth.selfcare.data;

/**
 * Maps identities to applications; no implementation is bound.
 */
public interface IdentityApplicationMapper {
}
