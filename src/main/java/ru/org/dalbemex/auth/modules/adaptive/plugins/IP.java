package ru.org.dalbemex.auth.modules.adaptive.plugins;

/** Key of the IP value a sign-in holds. */
public class IP {
}
