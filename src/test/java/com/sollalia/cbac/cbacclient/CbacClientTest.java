/*
 * Tests CbacClient's authorization and authentication answers on hand-built users without starting
 * any server, so these checks must work from the CbacUserDetails alone.
 */
package com.sollalia.cbac.cbacclient;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollalia.cbac.cbacapiclient.Models.ClaimContext;

import java.util.List;

import org.junit.jupiter.api.Test;

class CbacClientTest {
    /**
     * Port 1 on localhost is not expected to have a listener; the empty credentials and the empty
     * list of open URLs are not used by these checks.
     */
    final CbacClient client = new CbacClient("http://localhost:1", "", "", new String[0], "");

    @Test
    void claimAndRoleMatchOnlyWhenNameContextTypeAndResourceIdAllMatch() throws Exception {
        // ClaimContext has no setters, so it is built by Jackson from JSON, as the server's answer
        // would be.
        ClaimContext context = new ObjectMapper().readValue(
                "{\"claimName\":\"doc.edit\",\"contextType\":\"doc\",\"resourceId\":\"7\",\"roleName\":\"editor\"}", ClaimContext.class);
        CbacUserDetails user = new CbacUserDetails(false, "bob", "Bob", "Baker", List.of(context));

        assertThat(client.cbacAuthorizeByClaim(user, "doc", "7", "doc.edit")).isTrue();
        // The number 7 must match the stored id "7".
        assertThat(client.cbacAuthorizeByClaim(user, "doc", 7, "doc.edit")).isTrue();
        // Each false case below changes one part of a matching request: the claim name, the
        // context type or the resource id.
        assertThat(client.cbacAuthorizeByClaim(user, "doc", "7", "doc.view")).isFalse();
        assertThat(client.cbacAuthorizeByClaim(user, "team", "7", "doc.edit")).isFalse();
        assertThat(client.cbacAuthorizeByClaim(user, "doc", 8, "doc.edit")).isFalse();

        // Role checks compare roleName in place of claimName, with the same context type and
        // resource id rules.
        assertThat(client.cbacAuthorizeByRole(user, "doc", "7", "editor")).isTrue();
        assertThat(client.cbacAuthorizeByRole(user, "doc", 7L, "editor")).isTrue();
        assertThat(client.cbacAuthorizeByRole(user, "doc", "7", "viewer")).isFalse();
        assertThat(client.cbacAuthorizeByRole(user, "team", 7, "editor")).isFalse();
        assertThat(client.cbacAuthorizeByRole(user, "doc", "8", "editor")).isFalse();
    }

    @Test
    void onlyUsersOfEitherLoginAreAuthenticatedAndTheAnonymousOneHasNoClaims() {
        // The no-argument constructor leaves isAuthenticated false and claims null; the test
        // expects false from each check, not an exception.
        CbacUserDetails anonymous = new CbacUserDetails();
        assertThat(client.isAuthenticated(anonymous)).isFalse();
        assertThat(client.cbacAuthorizeByClaim(anonymous, "doc", "7", "doc.edit")).isFalse();
        assertThat(client.cbacAuthorizeByRole(anonymous, "doc", 7, "editor")).isFalse();
        // Users of both the cookie login (true) and the bearer login (false) count as
        // authenticated.
        assertThat(client.isAuthenticated(new CbacUserDetails(true, "alice", "Alice", "Archer", List.of()))).isTrue();
        assertThat(client.isAuthenticated(new CbacUserDetails(false, "alice", "Alice", "Archer", List.of()))).isTrue();
    }
}
