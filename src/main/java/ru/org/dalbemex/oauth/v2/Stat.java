/*
 * Writes one tab-separated info line per event with six fields: the event name, a shortened token
 * hash, the client id, the application name, the subject's full SHA-256, and the scopes or keys. A
 * null permission writes null for the fields it would supply.
 */
package ru.org.dalbemex.oauth.v2;

import com.iplanet.sso.SSOToken;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.crypt.Hash;
import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.oauth.v2.data.Permission;

/**
 * One statistics line per event: client, application, hashed subject and scopes or keys.
 */
public class Stat {
    static final Logger logger = LoggerFactory.getLogger(Stat.class);

    public static void auth(SSOToken token, Permission permission) {
        log("auth", User.debugToken(token), permission, permission == null ? null : permission.sc);
    }

    /**
     * Shortened like User.debugToken, to the first 16 of 64 hex characters of a SHA-256, but
     * hashed over the session id's UTF-8 bytes.
     */
    public static void token(String sid, Permission permission) {
        log("token", sid == null ? null : Hash.get(sid.getBytes(StandardCharsets.UTF_8), "SHA-256").substring(0, 16), permission, permission == null ? null : permission.sc);
    }

    public static void api(SSOToken token, Permission permission, Set<String> keys) {
        log("api", User.debugToken(token), permission, keys);
    }

    /**
     * Catches every Throwable, so a failure while building the line, for example in
     * permission.sub(), only logs a warning and never reaches the caller.
     */
    static void log(String event, String token, Permission permission, Set<String> keys) {
        try {
            logger.info("{}\t{}\t{}\t{}\t{}\t{}", event, token,
                    permission == null ? null : permission.aud,
                    permission == null ? null : permission.appName,
                    permission == null ? null : Hash.get(permission.sub().getBytes(StandardCharsets.UTF_8), "SHA-256"),
                    keys);
        } catch (Throwable e) {
            logger.warn("{}: {}", event, e.toString());
        }
    }
}
