/*
 * Wraps a servlet request so getUserPrincipal returns the CbacUserDetails that the filter assigns
 * to cbacUser instead of the container's principal.
 */
package com.sollalia.cbac.cbacclient;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CbacHttpRequestWrapper extends HttpServletRequestWrapper {

    public CbacHttpRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public CbacUserDetails cbacUser;

    @Override
    public Principal getUserPrincipal() {
        return this.cbacUser;
    }

}
