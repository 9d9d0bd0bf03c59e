/*
 * Drives MvcExampleApp over HTTP against a CbacServerStub along the browser's cookie login. The
 * app's /cbacmvc/login redirects to the server's form. The form post redirects back to
 * /cbacmvc/return with a code. The app then redirects home, setting a cbac cookie that holds that
 * code. The tests check which pages need the login, what a signed-in page shows, that rejected or
 * hour-old codes and logout clear the cookie, and that a filter built on its own lets an anonymous
 * request through.
 */
package com.sollalia.cbac.cbacclient.mvclogin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollalia.cbac.cbacclient.AppAgainstStandIn;
import com.sollalia.cbac.cbacclient.CbacUserDetails;
import com.sollalia.cbac.cbacclient.InMemoryHolder;
import com.sollalia.cbac.cbacclient.LoginResultCbacDto;

import example.mvc.MvcExampleApp;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class MvcLoginTest extends AppAgainstStandIn {

    @BeforeAll
    static void startApp() throws Exception {
        start(MvcExampleApp.class, "mvcexample");
    }

    static HttpResponse<String> get(String url, String cbacCookie) throws Exception {
        // Paths beginning with "/" go to the app; full URLs, such as the server's form or a
        // Location value, are used as given.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("/") ? base + url : url));
        // The cookie header carries the login code; null sends no cookie.
        return send(cbacCookie == null ? request : request.header("Cookie", "cbac=" + cbacCookie));
    }

    static HttpResponse<String> submitForm(String identifier, String password) throws Exception {
        // Posts straight to the server's form, as the browser would; returnurl names the app's
        // /cbacmvc/return, and the values are not URL-encoded, so only plain identifiers and
        // passwords fit.
        return send(HttpRequest.newBuilder(URI.create(stubUrl + "/mvc/login/forms/loginform/post"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(
                        "returnurl=" + base + "/cbacmvc/return&identifier=" + identifier + "&password=" + password)));
    }

    /** The browser's way through the login; gives the code of the cookie that it sets. */
    static String login(String identifier, String password) throws Exception {
        // Each redirect is followed by hand, because the client follows none.
        String form = get("/cbacmvc/login", null).headers().firstValue("Location").orElseThrow();
        assertThat(form).isEqualTo(stubUrl + "/mvc/login/forms/loginform/get?returnurl=" + base + "/cbacmvc/return");
        assertThat(get(form, null).body()).contains("<form");
        // A correct login redirects to returnurl?cbacAuthCode=<code>; requesting that hands the
        // code to the app, which answers with the cookie and a redirect home.
        HttpResponse<String> returned = get(submitForm(identifier, password).headers().firstValue("Location").orElseThrow(), null);
        assertThat(returned.headers().firstValue("Location")).hasValue(base);
        String cookie = returned.headers().firstValue("Set-Cookie").orElseThrow();
        // Max-Age=3600 makes the cookie last one hour, the same limit the expiry test uses for
        // stored results.
        assertThat(cookie).startsWith("cbac=").contains("Max-Age=3600");
        // Keeps the text between "cbac=" and the first ';': "cbac=abc; Max-Age=3600" gives "abc".
        return cookie.substring("cbac=".length(), cookie.indexOf(';'));
    }

    static void assertSentTo(HttpResponse<String> response, String path) {
        assertThat(response.statusCode()).isEqualTo(302);
        assertThat(response.headers().firstValue("Location")).hasValue(base + path);
    }

    @Test
    void pagesThatAreNotOpenNeedTheLogin() throws Exception {
        // Without a cookie, /page and /login redirect to the login, while / and /open are served
        // to the anonymous user.
        assertSentTo(get("/page", null), "/cbacmvc/login");
        assertThat(get("/open", null).body()).contains("user: null", "authenticated: false");
        assertThat(get("/", null).statusCode()).isEqualTo(200);
        assertSentTo(get("/login", null), "/cbacmvc/login");
    }

    @Test
    void withSecureallFalseEveryPagePassesAsTheAnonymousUser() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        // The filter is created outside Spring, so it has none of the app's settings; the
        // MockFilterChain keeps the request it was passed, and that request's principal is the
        // user the filter chose.
        new CbacMvcFilter().doFilter(new MockHttpServletRequest("GET", "/page"), new MockHttpServletResponse(), chain);
        CbacUserDetails user = (CbacUserDetails) ((HttpServletRequest) chain.getRequest()).getUserPrincipal();
        assertThat(user.isAuthenticated).isFalse();
    }

    @Test
    void signedInPageShowsTheUserAndTheAnswersForTheirClaimContexts() throws Exception {
        // A wrong password gets the form again with the message and no redirect.
        assertThat(submitForm("alice", "wrong").body()).contains("Wrong identifier or password", "<form");
        String alice = login("alice", "alice-pass");
        // The cookie's code is the key under which the app keeps the user's login result.
        assertThat(InMemoryHolder.UserInfoMap).containsKey(alice);
        // alice has claim project.edit on project 1 but not role viewer there; bob has the
        // opposite.
        assertThat(get("/page", alice).body()).contains("user: alice Alice Archer", "authenticated: true",
                "claim project.edit on project 1: true", "role viewer on project 1: false");
        assertThat(get("/page", login("bob", "bob-pass")).body()).contains("user: bob Bob Baker",
                "claim project.edit on project 1: false", "role viewer on project 1: true");
    }

    @Test
    void codesThatTheServerRejectsOrThatAreOlderThanAnHourSignNobodyIn() throws Exception {
        // The server answers an unknown code with success false; the app then redirects home
        // without setting a cookie.
        HttpResponse<String> returned = get("/cbacmvc/return?cbacAuthCode=unknown", null);
        assertSentTo(returned, "");
        assertThat(returned.headers().firstValue("Set-Cookie")).isEmpty();

        // Stores a successful result dated 1 ms after the epoch, far past the one-hour limit.
        InMemoryHolder.UserInfoMap.put("old", new ObjectMapper().readValue("{\"success\":true,\"timestamp\":1}", LoginResultCbacDto.class));
        // A cookie whose code is unknown or expired sends /page to /open and clears the cookie
        // with Max-Age=0.
        for (String code : new String[] {"unknown", "old"}) {
            HttpResponse<String> page = get("/page", code);
            assertSentTo(page, "/open");
            assertThat(page.headers().firstValue("Set-Cookie").orElseThrow()).startsWith("cbac=;").contains("Max-Age=0");
        }
    }

    @Test
    void logoutForgetsTheUserAndClearsTheCookie() throws Exception {
        String bob = login("bob", "bob-pass");
        // The app's /logout only redirects; /cbacmvc/logout then clears the cookie and removes the
        // code from UserInfoMap.
        assertSentTo(get("/logout", bob), "/cbacmvc/logout");
        HttpResponse<String> logout = get("/cbacmvc/logout", bob);
        assertSentTo(logout, "");
        assertThat(logout.headers().firstValue("Set-Cookie").orElseThrow()).startsWith("cbac=;").contains("Max-Age=0");
        assertThat(InMemoryHolder.UserInfoMap).doesNotContainKey(bob);
    }
}
