/*
 * Builds one line: the method, the URI, the query string with secret values masked, then each
 * header as [name: value].
 */
package ru.org.dalbemex.httpdump;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * One log line of a request, with token, secret and cookie values masked.
 */
public class Dump {
    /**
     * Group 1 keeps the parameter name and "=", and the value up to the next & is replaced. For
     * example, "code=abc&state=x" becomes "code=***&state=x"; IDToken followed by a digit, such as
     * IDToken1, is masked the same way.
     */
    static final String secrets = "(?i)((?:access_token|refresh_token|client_secret|code|code_verifier|IDToken\\d)=)[^&]*";

    public static String toString(HttpServletRequest request) {
        if (request == null) return null;
        StringBuilder res = new StringBuilder(request.getMethod()).append(' ').append(request.getRequestURI());
        if (request.getQueryString() != null) res.append('?').append(request.getQueryString().replaceAll(secrets, "$1***"));
        for (String name : Collections.list(request.getHeaderNames())) {
            String value = request.getHeader(name);
            // Keeps only the text before the first space, so "Bearer abc" is logged as "Bearer
            // ***".
            if (StringUtils.equalsAnyIgnoreCase(name, "authorization", "cookie")) value = StringUtils.substringBefore(value, " ").concat(" ***");
            res.append(" [").append(name).append(": ").append(value).append(']');
        }
        return res.toString();
    }
}
