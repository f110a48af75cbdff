package ru.org.dalbemex.web;

import com.sun.identity.authentication.service.AuthUtils;

import javax.servlet.http.HttpServletRequest;

public class UIRequestWrapper {
    /**
     * The login UI path of a template, as OpenAM resolves it for the request's locale and client.
     */
    public static String getDefaultFileName(HttpServletRequest request, String templateName) {
        return AuthUtils.getDefaultFileName(request, templateName);
    }
}
