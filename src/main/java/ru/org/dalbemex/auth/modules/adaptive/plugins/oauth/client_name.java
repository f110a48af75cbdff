package ru.org.dalbemex.auth.modules.adaptive.plugins.oauth;

/** Key of the application name a sign-in holds. */
public class client_name {
}
