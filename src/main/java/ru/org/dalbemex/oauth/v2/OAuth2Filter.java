/*
 * Jersey servlet container run as a filter that, for each request, sets the "SafeURL.ignore" flag
 * and forces parameter parsing before handing the request to Jersey's normal filter handling.
 */
package ru.org.dalbemex.oauth.v2;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth 2.0 Providers filter.
 *
 */
public class OAuth2Filter extends ServletContainer {
	private static final long serialVersionUID = 1L;
        static final Logger logger = LoggerFactory.getLogger(OAuth2Filter.class.getName());
        @Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		req.setAttribute("SafeURL.ignore",true);
		req.getParameterMap();	// force parsing of request GET/POST params
		// Runs after the parameters are parsed, so form fields stay readable through the parameter
		// API even if the body stream is consumed later.
		super.doFilter(req, res, chain);
	}
}
