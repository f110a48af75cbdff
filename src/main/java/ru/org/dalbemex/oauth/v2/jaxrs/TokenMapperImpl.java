/*
 * Builds display maps for a user's sessions and refresh tokens. mapSession and mapRefreshToken
 * each hash the token ID with SHA-256 and add times, IP, a geo lookup, a status and the parsed
 * user agent from session2agent. Both prefer the app, time and client details recorded in a
 * Permission where one is present. Sessions are marked isActive true and refresh tokens false.
 */
package ru.org.dalbemex.oauth.v2.jaxrs;

import com.google.common.hash.Hashing;
import com.iplanet.dpro.session.Session;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.shared.DateUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.uadetector.ReadableUserAgent;

import org.apache.commons.lang3.StringUtils;

import ru.org.dalbemex.auth.modules.adaptive.persistence.Entry;
import ru.org.dalbemex.geo.Client;
import ru.org.dalbemex.oauth.v2.data.Permission;
import ru.org.dalbemex.oauth.v2.data.refresh_token;
import ru.org.dalbemex.servlets.Authentificate;
import ru.org.dalbemex.uadetector.CachedUserAgentStringParser;

public class TokenMapperImpl implements TokenMapper {
    @Override
    public Map<String, Object> mapSession(Session session, AMIdentity amIdentity, HttpServletRequest request) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // Only the hex SHA-256 digest of the session ID is put in the map, not the ID itself.
        map.put("token", Hashing.sha256().hashString(session.getID().toString(), StandardCharsets.UTF_8).toString());
        map.put("time", DateUtils.stringToDate(session.getProperty("authInstant")));
        // Last activity is now minus the idle seconds; an idle time of 90 gives a date 90000 ms
        // before now.
        map.put("active", new Date(System.currentTimeMillis() - session.getIdleTime() * 1000));
        map.put("isActive", true);
        map.put("ip", session.getProperty("Host"));
        map.put("geo", Client.get(session.getProperty("Host")));
        map.put("agent", session2agent(session.getProperty("User-Agent")));
        map.put("status", (amIdentity.isExists() && amIdentity.isActive() ? "active" : "blocked"));
        // A session carrying this property takes app, time and status from the Permission, and
        // also ip, geo and agent when headers were recorded, replacing the session-based values
        // set above.
        if (session.getProperty("am.protected.oauth2.accept") != null) {
            Permission permission = Permission.fromString(session.getProperty("am.protected.oauth2.accept"));
            // A permission without an identity makes the whole result null, so callers must handle
            // a null map.
            if (permission.getIdentity() == null) return null;
            map.put("app", permission.getApplication());
            map.put("time", new Date(permission.a.longValue()));
            map.put("status", (permission.getIdentity().isExists() && permission.getIdentity().isActive() ? "active" : "blocked"));
            // ip and geo are replaced only when headers exist, whereas mapRefreshToken sets them
            // whenever s is present.
            if (permission.s != null && permission.s.headers != null) {
                map.put("ip", permission.s.ip);
                map.put("geo", Client.get(permission.s.ip));
                // Only the first header whose key matches user-agent, ignoring case, is used.
                for (Entry entry: permission.s.headers) if (StringUtils.equalsIgnoreCase("user-agent", entry.key)) {
                    map.put("agent", session2agent(entry.value));
                    break;
                }
            }
        }
        // Marks the session that made this request; other sessions get no current key at all.
        if (StringUtils.equals(Authentificate.getToken(request).getTokenID().toString(), session.getID().toString()))
            map.put("current", true);
        return map;
    }

    @Override
    public Map<String, Object> mapRefreshToken(refresh_token refreshToken) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("token", Hashing.sha256().hashString(refreshToken.getUID(), StandardCharsets.UTF_8).toString());
        Permission permission = refreshToken.getPermission();
        // Last activity comes from permission.ac, while time comes from permission.a.
        map.put("active", new Date(permission.ac.longValue()));
        map.put("isActive", false);
        map.put("app", permission.getApplication());
        map.put("time", new Date(permission.a.longValue()));
        map.put("status", (refreshToken.getIdentity().isExists() && refreshToken.getIdentity().isActive() ? "active" : "blocked"));
        if (permission.s != null) {
            map.put("ip", permission.s.ip);
            map.put("geo", Client.get(permission.s.ip));
            map.put("app", permission.getApplication());
            if (permission.s.headers != null) {
                for (Entry entry : permission.s.headers) if (StringUtils.equalsIgnoreCase("user-agent", entry.key)) {
                    map.put("agent", session2agent(entry.value));
                    break;
                }
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> session2agent(String s) {
        Map<String, Object> res = new HashMap<>();
        // Null or blank input gives an empty map.
        if (StringUtils.isNotBlank(s)) {
            res.put("id", s);
            ReadableUserAgent rua = CachedUserAgentStringParser.parse(s);
            res.put("display", CachedUserAgentStringParser.toDispayString(rua));
            // Keys from toMap are added last, so any named id or display replace those entries.
            res.putAll(CachedUserAgentStringParser.toMap(rua));
        }
        return res;
    }
}
