package com.sollalia.cbac.cbacclient;

import com.sollalia.cbac.cbacapiclient.Models.ClaimContext;

import java.security.Principal;
import java.util.List;

/** The request's user: anonymous, or identified by the cookie (MVC) or the bearer (API) login. */
public class CbacUserDetails implements Principal {
    public boolean isAuthenticated;
    /** true for the cookie login, false for the bearer login */
    public boolean mvcLogin;
    public String identifier;
    public String firstName;
    public String lastName;
    public List<ClaimContext> claims;

    public CbacUserDetails() {
    }

    public CbacUserDetails(boolean mvcLogin, String identifier, String firstName, String lastName, List<ClaimContext> claims) {
        this.isAuthenticated = true;
        this.mvcLogin = mvcLogin;
        this.identifier = identifier;
        this.firstName = firstName;
        this.lastName = lastName;
        this.claims = claims;
    }

    @Override
    public String getName() {
        return identifier;
    }
}
