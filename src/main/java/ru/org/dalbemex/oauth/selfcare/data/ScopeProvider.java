/*
 * Each instance loads scopes.properties from this class's package, turning each key into a scope
 * name and its value into the description. The file is read through a UTF-8 Reader, since
 * Properties.load on a stream would use ISO-8859-1. The TreeMap keeps names sorted, and
 * getScopeList hands out a read-only view of it.
 */
package ru.org.dalbemex.oauth.selfcare.data;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Every scope with its description, read from scopes.properties beside this class.
 */
public class ScopeProvider {
    final Map<String, Scope> scopes = new TreeMap<String, Scope>();

    public ScopeProvider() throws IOException {
        Properties properties = new Properties();
        // A missing resource gives a null stream, and the constructor then fails.
        try (Reader reader = new InputStreamReader(ScopeProvider.class.getResourceAsStream("scopes.properties"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        for (String name : properties.stringPropertyNames()) {
            scopes.put(name, new Scope(properties.getProperty(name)));
        }
    }

    public Map<String, Scope> getScopeList() {
        return Collections.unmodifiableMap(scopes);
    }
}
