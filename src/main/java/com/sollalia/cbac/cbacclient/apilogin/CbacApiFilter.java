/*
 * Authenticates every servlet request from a JWT bearer header. Each request gets an open-path
 * list, and a token verified with the configured secret yields the user's claim contexts, read
 * from the one-hour cache or fetched through the admin-authorized users API. The resulting
 * CbacUserDetails goes on a request wrapper passed down the chain. When the header is missing or
 * processing fails, secureall decides the outcome: if true, a non-open path gets a 401
 * "UnAuthorized" body, and otherwise the request continues with an empty CbacUserDetails.
 */
package com.sollalia.cbac.cbacclient.apilogin;

import com.sollalia.cbac.cbacapiclient.Models.ClaimContext;
import com.sollalia.cbac.cbacclient.CbacClient;
import com.sollalia.cbac.cbacclient.CbacHttpRequestWrapper;
import com.sollalia.cbac.cbacclient.CbacUserDetails;
import com.sollalia.cbac.cbacclient.InMemoryHolder;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.impl.TextCodec;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CbacApiFilter implements Filter {

    @Value("${cbac.client.jwt.secret}")
    String secret;

    @Value("${cbac.client.secureall}")
    boolean secureall;

    @Value("${cbac.client.mybaseurl}")
    String baseurl;


    @Autowired
    CbacClient cbacClient;


    public CbacApiFilter() {
    }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        CbacHttpRequestWrapper reqWrapper = new CbacHttpRequestWrapper(req);

        boolean forcePassFlag = false;
        // The list is copied into an ArrayList because Arrays.asList is fixed-size and add would
        // throw. It is rebuilt per request, so it always reflects the current static settings.
        var list = new ArrayList<>(Arrays.asList(CbacClient.openUrls));
        list.add("/cbacmvc");
        list.add("/error");
        // Adding the unauthorized-redirect target keeps that page reachable without a token.
        list.add(CbacClient.unAuthMvcRedirect);

        // A literal "BASEURL" entry opens the exact configured base URL, with or without a
        // trailing slash, by comparing the full request URL.
        if (list.contains("BASEURL") && (req.getRequestURL().toString().equals(baseurl) || req.getRequestURL().toString().equals(baseurl + "/"))) {
            forcePassFlag = true;
        }

        String pathInfo = req.getPathInfo();
        String servletPath = req.getServletPath();
        // For example, servlet path "/API" and path info "/Users" give "/api/users". Open entries
        // are lowercased too, so the match ignores case.
        final String path = ((servletPath != null ? servletPath : "") + (pathInfo != null ? pathInfo : "")).toLowerCase();
        if (list.stream().anyMatch(x -> isOpenPath(path, x))) {
            forcePassFlag = true;
        }

        final String requestTokenHeader = reqWrapper.getHeader("Authorization");

        // The prefix test ignores case, and substring(7) drops exactly the seven characters of
        // "bearer ".
        if (requestTokenHeader != null && requestTokenHeader.toLowerCase().startsWith("bearer ")) {
            String bearer = requestTokenHeader.substring(7);
            try {
                // Each get parses and verifies the token again; a bad signature, expiry or
                // malformed token throws into the catch below.
                String firstName = (String) getAllClaimsFromToken(bearer).get("firstName");
                String lastName = (String) getAllClaimsFromToken(bearer).get("lastName");
                String identifier = (String) getAllClaimsFromToken(bearer).get("identifier");
                String loginIdentifier = (String) getAllClaimsFromToken(bearer).get("loginIdentifier");
                String cacheKey = identifier + "-" + loginIdentifier;
                List<ClaimContext> claims = null;
                if (InMemoryHolder.UserClaimsApiMap.containsKey(cacheKey)) {
                    claims = InMemoryHolder.UserClaimsApiMap.get(cacheKey);
                } else {
                    // On a cache miss, the claim contexts come from the server using the admin
                    // credentials and stay cached for an hour, so server-side changes appear only
                    // after expiry.
                    claims = cbacClient.users.geUsersClaimContexts(identifier).getList();
                    InMemoryHolder.UserClaimsApiMap.put(cacheKey, claims);
                }
                reqWrapper.cbacUser = new CbacUserDetails(false, identifier, firstName, lastName, claims);
            } catch (Exception e) {
                e.printStackTrace();

                if (secureall) {

                    if (!forcePassFlag) {
                        PrintWriter wr = res.getWriter();
                        wr.write("UnAuthorized");
                        res.setStatus(401);
                        res.flushBuffer();
                        return;
                    } else {
                        reqWrapper.cbacUser = new CbacUserDetails();
                        chain.doFilter(reqWrapper, response);
                        return;
                    }

                } else {
                    reqWrapper.cbacUser = new CbacUserDetails();
                    chain.doFilter(reqWrapper, response);
                    return;
                }
            }
            // A valid token always continues the chain, whatever secureall or the open-path check
            // say.
            chain.doFilter(reqWrapper, response);
            return;

        }
        // Reached only when there is no bearer header.
        if (secureall) {

            if (!forcePassFlag) {
                PrintWriter wr = res.getWriter();
                wr.write("UnAuthorized");
                res.setStatus(401);
                res.flushBuffer();
                return;
            } else {
                reqWrapper.cbacUser = new CbacUserDetails();
                chain.doFilter(reqWrapper, response);
                return;
            }

        } else {
            reqWrapper.cbacUser = new CbacUserDetails();
            chain.doFilter(reqWrapper, response);
            return;
        }

    }

    /**
     * Blank or null entries never match, such as the single "" produced by an empty ignoreurls
     * property. Otherwise the path must equal the entry or continue it at a segment boundary, so
     * "/cbacmvc" matches "/cbacmvc/login" but not "/cbacmvcx".
     */
    private static boolean isOpenPath(String path, String openUrl) {
        if (openUrl == null || openUrl.trim().isEmpty()) {
            return false;
        }
        String prefix = openUrl.trim().toLowerCase();
        return path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/");
    }

    /**
     * The raw secret is Base64-encoded first because the String form of setSigningKey expects
     * Base64-encoded key bytes.
     */
    public Claims getAllClaimsFromToken(String token) {
        String encodedSecret = TextCodec.BASE64.encode(this.secret);
        return Jwts.parser().setSigningKey(encodedSecret).parseClaimsJws(token).getBody();
    }

}
