package ru.org.dalbemex.oauth.v2.jaxrs;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

@Provider
@PreMatching
public class RequestFilter implements ContainerRequestFilter {
	@Override
	public void filter(ContainerRequestContext request) {
	    try {
	        // Called only for its parsing side effect; the result is discarded.
	        request.getAcceptableMediaTypes();
        } catch (Throwable e) {
	        request.getHeaders().putSingle(HttpHeaders.ACCEPT, "*/*");
        }
    }
}
