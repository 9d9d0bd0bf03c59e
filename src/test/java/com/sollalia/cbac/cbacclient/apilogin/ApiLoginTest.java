/*
 * Drives ApiExampleApp over HTTP against a CbacServerStub to check the bearer login end to end.
 * The tests log in through the app, call /me with the returned token, expect missing or foreign
 * tokens to be rejected, and exercise the retries of initialisation. The helpers build the raw
 * requests. client makes a CbacClient directly, so single calls can be aimed at a server that is
 * absent or refuses them.
 */
package com.sollalia.cbac.cbacclient.apilogin;

import static org.assertj.core.api.Assertions.assertThat;

import cbacstub.CbacServerStub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollalia.cbac.cbacapiclient.Models.InitDto;
import com.sollalia.cbac.cbacapiclient.Models.LoginResultDto;
import com.sollalia.cbac.cbacclient.AppAgainstStandIn;
import com.sollalia.cbac.cbacclient.CbacClient;
import com.sollalia.cbac.cbacclient.InMemoryHolder;

import example.api.ApiExampleApp;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApiLoginTest extends AppAgainstStandIn {

    @BeforeAll
    static void startApp() throws Exception {
        start(ApiExampleApp.class, "apiexample");
    }

    static HttpResponse<String> login(String identifier, String password) throws Exception {
        // The JSON body is built by string concatenation without escaping, so only plain
        // identifiers and passwords fit.
        return send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"identifier\":\"" + identifier + "\",\"password\":\"" + password + "\"}")));
    }

    static HttpResponse<String> me(String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/me"));
        // A null token sends no Authorization header at all, which is the first unauthorised case.
        return send(token == null ? request : request.header("Authorization", "Bearer " + token));
    }

    static String token(String identifier, String password) throws Exception {
        // Reads the token from the app's LoginResultDto answer, so it is meant for correct
        // credentials.
        return new ObjectMapper().readTree(login(identifier, password).body()).get("token").asText();
    }

    /** A client as the app's config builds it, with the app's open URLs (they are static). */
    static CbacClient client(String serverUrl, String adminPassword) {
        return new CbacClient(serverUrl, "admin@cbac.local", adminPassword, new String[] {"/login"}, "/login");
    }

    @Test
    void apiLoginGivesTheServersResultOrAFailure() throws Exception {
        // A compact JWT starts with the Base64url form of its JSON header, hence the "ey" prefix.
        assertThat(login("bob", "bob-pass").body()).contains("\"success\":true", "\"token\":\"ey");
        assertThat(login("bob", "wrong").body()).contains("\"success\":false", "Wrong identifier or password");
        // Nothing listens on the free port, so the connection fails; the client is expected to
        // return a failed result rather than throw.
        LoginResultDto unreachable = client("http://localhost:" + freePort(), "admin-pass").cbacApiLogin("bob", "bob-pass");
        assertThat(unreachable.success).isFalse();
        assertThat(unreachable.message).isEqualTo("error happened");
    }

    @Test
    void bearerTokenMakesAPrincipalWithTheUsersClaimContexts() throws Exception {
        // The answers come from bob's claim contexts in cbac-data.json, which the app fetched for
        // the token's user; alice gives the opposite answers for claim project.edit on project 1
        // and role editor on project 2.
        assertThat(me(token("bob", "bob-pass")).body()).contains("\"identifier\":\"bob\"", "\"roleName\":\"viewer\"",
                "\"isAuthenticated\":true", "\"claimProjectEditOn1\":false", "\"claimProjectEditOn1Number\":false",
                "\"roleEditorOn2\":true", "\"roleEditorOn2Number\":true");
        // The test expects the fetched claims to be cached in InMemoryHolder.UserClaimsApiMap
        // under a key beginning with "bob-".
        assertThat(InMemoryHolder.UserClaimsApiMap.keySet()).anyMatch(key -> key.startsWith("bob-"));
        assertThat(me(token("alice", "alice-pass")).body()).contains("\"identifier\":\"alice\"",
                "\"claimProjectEditOn1\":true", "\"claimProjectEditOn1Number\":true", "\"roleEditorOn2\":false");
    }

    @Test
    void noTokenOrOneSignedWithAnotherSecretIsUnauthorized() throws Exception {
        // Carries the expected claims and algorithm but is signed with a secret other than the
        // data file's jwtSecret, so only the signature check can reject it.
        String foreign = Jwts.builder().claim("identifier", "bob").claim("loginIdentifier", "x")
                .signWith(SignatureAlgorithm.HS256, "another-secret".getBytes(StandardCharsets.UTF_8)).compact();
        // Both a missing token and a foreign token must get 401 with the body "UnAuthorized".
        for (String token : new String[] {null, foreign}) {
            HttpResponse<String> response = me(token);
            assertThat(response.statusCode()).isEqualTo(401);
            assertThat(response.body()).isEqualTo("UnAuthorized");
        }
        // a path that only begins like an open one (/login, /error) is not open
        assertThat(send(HttpRequest.newBuilder(URI.create(base + "/errors"))).statusCode()).isEqualTo(401);
    }

    @Test
    void initRetriesUntilTheServerIsUpAndEndsOnARefusal() throws Exception {
        // The app's own startup runner has already initialised once.
        assertThat(stub.initialisations).isEqualTo(1);
        // With a wrong admin password the server answers 401; InitCbac must return instead of
        // retrying, so the count stays at 1.
        client(stubUrl, "wrong").InitCbac(new InitDto());
        assertThat(stub.initialisations).isEqualTo(1);

        int port = freePort();
        // Nothing listens on this port yet, so InitCbac keeps retrying and blocks; it runs in its
        // own thread so the test can go on.
        Thread init = new Thread(() -> client("http://localhost:" + port, "admin-pass").InitCbac(new InitDto()));
        init.start();
        // After 2 seconds with no server, the call must still be retrying.
        Thread.sleep(2000);
        assertThat(init.isAlive()).isTrue();
        // Starting a server on that port lets the next retry succeed; it must count exactly one
        // initialisation.
        CbacServerStub late = new CbacServerStub(port, DATA);
        // Waits at most 15 seconds, so a call that never ends fails the assertion below instead of
        // hanging the test.
        init.join(15000);
        // The late server is stopped before the assertions, so a failing assertion doesn't leave
        // it bound.
        late.stop();
        assertThat(init.isAlive()).isFalse();
        assertThat(late.initialisations).isEqualTo(1);
    }
}
