/*
 * Feign request interceptor: the scheme is fixed when the interceptor is built, while the token
 * can be set or replaced later.
 */
package com.sollalia.cbac.cbacapiclient.auth;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/** Puts {@code Authorization: <scheme> <token>} on each request. */
public class HttpBearerAuth implements RequestInterceptor {
    private final String scheme;
    /**
     * The field is not final, and apply reads it for each request, so a token set after the
     * clients are built is used by their later requests.
     */
    private String bearerToken;

    public HttpBearerAuth(String scheme) {
        this.scheme = scheme;
    }

    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    @Override
    public void apply(RequestTemplate template) {
        // While no token is set, no Authorization header is added at all.
        if (bearerToken != null) {
            template.header("Authorization", scheme + " " + bearerToken);
        }
    }
}
