/*
 * Tests three behaviours of Permission: how checkScope narrows requested scopes against a client's
 * scopes, how sub builds the subject text from attributes, and whether toString and fromString
 * carry a permission across intact, including its embedded sign-in Session.
 */
package ru.org.dalbemex.oauth.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import ru.org.dalbemex.Requests;
import ru.org.dalbemex.auth.modules.adaptive.persistence.Session;
import ru.org.dalbemex.auth.modules.adaptive.plugin.PluginContext;
import ru.org.dalbemex.auth.modules.adaptive.plugins.IP;
import ru.org.dalbemex.auth.modules.adaptive.plugins.Time;

public class PermissionTest {
    static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void checkScopeNarrowsToTheClientsScopesAndAlwaysAddsSub() {
        // "profile" is widened to the client's two profile scopes, "mobile:phone" is dropped
        // because the client lacks it, and "sub" is added.
        assertEquals(new TreeSet<>(set("profile:mail", "profile:name", "sub")),
                Permission.checkScope(set("profile", "mobile:phone"), set("profile:mail", "profile:name")));
        // A narrower request under a client scope, such as profile:mail:x under profile:mail, is
        // kept as asked.
        assertEquals(new TreeSet<>(set("profile:mail:x", "sub")), Permission.checkScope(set("profile:mail:x"), set("profile:mail")));
        // When the client scopes are null, the request is kept as it is, plus sub.
        assertEquals(new TreeSet<>(set("openid", "profile", "sub")), Permission.checkScope(set("openid", "profile"), null));
        // An empty request falls back to the client's scopes.
        assertEquals(new TreeSet<>(set("profile", "sub")), Permission.checkScope(set(), set("profile")));
        // old names are replaced before the check
        assertEquals(new TreeSet<>(set("mobile:phone", "phone_number", "profile:mail", "sub")), Permission.checkScope(set("phone", "email"), null));
    }

    @Test
    public void subIsTheUidAloneOrTheInitialsAndValuesOfEveryAttribute() {
        // The case-insensitive sorted keys give the order cn, mail, uid, which the expected string
        // follows.
        Map<String, Set<String>> sub = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        sub.put("uid", set("alice"));
        assertEquals("alice", Permission.sub(sub));
        sub.put("mail", set("alice@example.org"));
        sub.put("cn", set(""));
        // With more than uid present, each attribute adds its initial and its value; the empty cn
        // value leaves only "c".
        assertEquals("c.m.alice@example.org.u.alice", Permission.sub(sub));
    }

    @Test
    public void survivesItsStringFormWithTheSignInSessionInside() throws Exception {
        Permission permission = new Permission();
        permission.aud = "app@clients";
        permission.ru = "http://app.example.org/callback?state=xyz";
        permission.sc.addAll(set("openid", "profile"));
        permission.sub.put("uid", set("alice"));
        permission.act = access_type.offline;
        permission.code_challenge_method = Permission.code_challenge_methods.S256;
        // The response is null and no cookie is sent; the headers come from the map and the client
        // address from Requests.
        permission.s = new Session(Requests.of(Collections.emptyMap(),
                Collections.singletonMap("User-Agent", "Mozilla/5.0")), null);

        Permission copy = Permission.fromString(permission.toString());
        // The expected uid is the client id and the subject's uid joined by "@".
        assertEquals("app@clients@alice", copy.getUid());
        assertEquals(permission.ru, copy.ru);
        assertEquals(permission.sc, copy.sc);
        assertEquals(access_type.offline, copy.act);
        assertEquals(Permission.code_challenge_methods.S256, copy.code_challenge_method);
        assertEquals("User-Agent", copy.s.headers.get(0).key);
        assertEquals("Mozilla/5.0", copy.s.headers.get(0).value);
        PluginContext context = new PluginContext(copy.s);
        assertEquals("192.0.2.1", context.getValue(IP.class));
        // The time extra comes back through the string form as a Long.
        assertTrue(context.getValue(Time.class) instanceof Long);
        // The identity does not survive the string form.
        assertNull(copy.identity);
    }
}
