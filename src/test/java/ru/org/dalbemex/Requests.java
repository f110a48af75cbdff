/*
 * Builds HttpServletRequest stubs as dynamic proxies backed by two maps, enough for code that
 * reads only parameters, headers and the remote address.
 */
package ru.org.dalbemex;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A request with the given parameters and headers, for code that only reads them.
 */
public class Requests {
    public static HttpServletRequest of(Map<String, String> parameters, Map<String, String> headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(Requests.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    // Calls are dispatched by method name only. Every other method returns null,
                    // which makes the proxy throw for a method with a primitive return type.
                    // Header lookup is case-sensitive, unlike most servlet containers.
                    switch (method.getName()) {
                        case "getParameter": return parameters.get(args[0]);
                        case "getHeader": return headers.get(args[0]);
                        case "getHeaderNames": return Collections.enumeration(headers.keySet());
                        // A fixed client address that PermissionTest expects to find in the
                        // Session snapshot.
                        case "getRemoteAddr": return "192.0.2.1";
                        default: return null;
                    }
                });
    }
}
