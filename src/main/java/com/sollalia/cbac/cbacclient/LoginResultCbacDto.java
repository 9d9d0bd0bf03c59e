/*
 * Jackson reads the server's userclaims answer into this class: success is a public field, and the
 * other fields are private fields read through getters.
 */
package com.sollalia.cbac.cbacclient;

import com.sollalia.cbac.cbacapiclient.Models.ClaimContext;

import java.util.List;

/** What {@code GET {server}/api/auth/userclaims?cbacAuthCode=...} answers. */
public class LoginResultCbacDto {
    public boolean success;
    /** when the user logged in, epoch milliseconds */
    private long timestamp;
    private String userIdentifier;
    private String firstName;
    private String lastName;
    private List<ClaimContext> claimCtxs;

    /**
     * MvcLoginTest expects an entry whose timestamp is more than an hour old to log nobody in:
     * with timestamp 1, /page redirects to /open and the cookie is cleared.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public List<ClaimContext> getClaimCtxs() {
        return claimCtxs;
    }
}
