/*
 * Captured from the request at construction: the client address, every header except Cookie and
 * Authorization, and three extra values keyed by the class names of the IP, Time and SID markers.
 * The public fields and the no-argument constructor let Jackson rebuild it from stored JSON, as
 * SessionHistory and Permission's string form do. Extra values then come back as their JSON types;
 * PermissionTest, for example, expects the time as a Long.
 */
package ru.org.dalbemex.auth.modules.adaptive.persistence;

import com.iplanet.am.util.SystemProperties;
import com.sun.identity.shared.Constants;
import com.sun.identity.shared.encode.CookieUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.forgerock.openam.utils.ClientUtils;

import ru.org.dalbemex.auth.modules.adaptive.plugins.IP;
import ru.org.dalbemex.auth.modules.adaptive.plugins.SID;
import ru.org.dalbemex.auth.modules.adaptive.plugins.Time;

/**
 * Snapshot of a sign-in: client address, request headers (cookies and credentials left out) and,
 * in extra, values keyed by plugin class name.
 */
public class Session {
    public String ip;
    public List<Entry> headers = new ArrayList<Entry>();
    public Map<String, Object> extra = new HashMap<String, Object>();

    public Session() { }

    public Session(HttpServletRequest request, HttpServletResponse response) {
        ip = ClientUtils.getClientIPAddress(request);
        for (String name : Collections.list(request.getHeaderNames())) {
            // Names compare case-insensitively, so "Cookie" and "COOKIE" are both left out.
            if (!"cookie".equalsIgnoreCase(name) && !"authorization".equalsIgnoreCase(name)) {
                headers.add(new Entry(name, request.getHeader(name)));
            }
        }
        extra.put(IP.class.getName(), ip);
        // Milliseconds since the epoch at the moment of construction.
        extra.put(Time.class.getName(), System.currentTimeMillis());
        // The value of the OpenAM session cookie, whose name comes from the platform's cookie-name
        // setting and defaults to iPlanetDirectoryPro.
        extra.put(SID.class.getName(), CookieUtils.getCookieValueFromReq(request,
                SystemProperties.get(Constants.AM_COOKIE_NAME, "iPlanetDirectoryPro")));
    }
}
