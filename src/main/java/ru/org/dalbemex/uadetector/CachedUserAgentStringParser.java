/*
 * Parses user-agent strings with uadetector's bundled resource parser and keeps the results in a
 * cache. toDispayString and toMap then turn a parsed agent into display text, or into a map with
 * browser, version, os and device keys.
 */
package ru.org.dalbemex.uadetector;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

/**
 * uadetector's parser with a cache of the user agents seen.
 */
public class CachedUserAgentStringParser {
    static final UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
    /**
     * Holds at most 10000 agents, and each entry expires one day after it was written.
     */
    static final Cache<String, ReadableUserAgent> cache = CacheBuilder.newBuilder().maximumSize(10000).expireAfterWrite(1, TimeUnit.DAYS).build();

    public static ReadableUserAgent parse(String userAgent) {
        try {
            // The loader runs only on a cache miss. Guava's cache rejects a null key, so userAgent
            // must not be null; checked failures of the loader come back wrapped in
            // RuntimeException.
            return cache.get(userAgent, () -> parser.parse(userAgent));
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * e.g. "Chrome 120.0 / Windows 10 / Personal computer".
     */
    public static String toDispayString(ReadableUserAgent agent) {
        return String.format("%s %s / %s / %s", agent.getName(), agent.getVersionNumber().toVersionString(),
                agent.getOperatingSystem().getName(), agent.getDeviceCategory().getName());
    }

    public static Map<String, Object> toMap(ReadableUserAgent agent) {
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("browser", agent.getName());
        res.put("version", agent.getVersionNumber().toVersionString());
        res.put("os", agent.getOperatingSystem().getName());
        res.put("device", agent.getDeviceCategory().getName());
        return res;
    }
}
