package ru.org.dalbemex.auth.modules.adaptive.plugins;

/** Key of the UserAgent value a sign-in holds. */
public class UserAgent {
}
