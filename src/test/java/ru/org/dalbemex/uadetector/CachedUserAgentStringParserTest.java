package ru.org.dalbemex.uadetector;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import net.sf.uadetector.ReadableUserAgent;

import org.junit.Test;

public class CachedUserAgentStringParserTest {
    @Test
    public void namesBrowserVersionSystemAndDevice() {
        ReadableUserAgent agent = CachedUserAgentStringParser.parse(
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36");
        Map<String, Object> map = CachedUserAgentStringParser.toMap(agent);
        assertEquals("Chrome", map.get("browser"));
        assertEquals("38.0.2125.111", map.get("version"));
        assertEquals("Windows 7", map.get("os"));
        assertEquals("Personal computer", map.get("device"));
        assertEquals("Chrome 38.0.2125.111 / Windows 7 / Personal computer", CachedUserAgentStringParser.toDispayString(agent));
    }
}
