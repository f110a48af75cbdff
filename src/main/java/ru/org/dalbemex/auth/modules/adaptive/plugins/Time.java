package ru.org.dalbemex.auth.modules.adaptive.plugins;

/** Key of the Time value a sign-in holds. */
public class Time {
}
