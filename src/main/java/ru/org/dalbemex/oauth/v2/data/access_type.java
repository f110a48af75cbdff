/*
 * Enum with exactly two access modes, online and offline, named in lowercase.
 */
package ru.org.dalbemex.oauth.v2.data;

public enum access_type {
    online,offline
}
