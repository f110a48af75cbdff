package ru.org.dalbemex.web;

import com.iplanet.am.util.SystemProperties;

public class Version {
    /**
     * True only where the setting ru.org.dalbemex.web.Version.test marks a test installation.
     */
    public static boolean isTest() {
        return SystemProperties.getAsBoolean(Version.class.getName().concat(".test"), false);
    }
}
