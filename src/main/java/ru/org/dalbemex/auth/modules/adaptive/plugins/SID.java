package ru.org.dalbemex.auth.modules.adaptive.plugins;

/** Key of the SID value a sign-in holds. */
public class SID {
}
