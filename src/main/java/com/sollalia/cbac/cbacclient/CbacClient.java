/*
 * Connects an application to a CBAC server and checks user permissions locally. The constructor
 * stores the server URL, open URLs and redirect target in static fields, which CbacApiFilter reads
 * on each request. It also builds one ApiClient carrying the admin credentials, and every typed
 * API proxy is built from it. InitCbac and cbacApiLogin call the server through those proxies. The
 * cbacAuthorize methods only scan the claim contexts already held in a CbacUserDetails and make no
 * network call.
 */
package com.sollalia.cbac.cbacclient;

import com.sollalia.cbac.cbacapiclient.ApiClient;
import com.sollalia.cbac.cbacapiclient.Models.InitDto;
import com.sollalia.cbac.cbacapiclient.Models.LoginDto;
import com.sollalia.cbac.cbacapiclient.Models.LoginResultDto;
import com.sollalia.cbac.cbacapiclient.apipackage.AuthApiControllerApi;
import com.sollalia.cbac.cbacapiclient.apipackage.ClaimsApiControllerApi;
import com.sollalia.cbac.cbacapiclient.apipackage.ContextApiControllerApi;
import com.sollalia.cbac.cbacapiclient.apipackage.InitApiControllerApi;
import com.sollalia.cbac.cbacapiclient.apipackage.RolesApiControllerApi;
import com.sollalia.cbac.cbacapiclient.apipackage.UsersApiControllerApi;
import com.sollalia.cbac.cbacapiclient.auth.HttpBearerAuth;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class CbacClient {
    private String adminEmail;
    private String adminPassword;
    private String secret;

    /**
     * These fields are static, so every constructed client overwrites them and the most recent
     * constructor call decides what the filter sees.
     */
    public static String unAuthMvcRedirect = "";
    public static String serverUrl = "";
    public static String[] openUrls = new String[]{};

    private ApiClient apiClient;

    public UsersApiControllerApi users;
    public RolesApiControllerApi roles;
    public ContextApiControllerApi contexts;
    public ClaimsApiControllerApi claims;

    private InitApiControllerApi initApi;
    private AuthApiControllerApi authApi;

    public CbacClient(String serverUrl, String adminEmail, String adminPassword, String[] openUrls, String unAuthMvcRedirect) {

        this.adminEmail = adminEmail;
        this.adminPassword = adminPassword;
        CbacClient.unAuthMvcRedirect = unAuthMvcRedirect;
        CbacClient.openUrls = openUrls;
        CbacClient.serverUrl = serverUrl;

        apiClient = new ApiClient();
        HttpBearerAuth bearer = new HttpBearerAuth("basic");
        bearer.setBearerToken(adminEmail + ":" + adminPassword);
        apiClient.addAuthorization("bearerAuth", bearer);
        apiClient.setBasePath(serverUrl);

        // initialize apis
        users = apiClient.buildClient(UsersApiControllerApi.class);
        roles = apiClient.buildClient(RolesApiControllerApi.class);
        contexts = apiClient.buildClient(ContextApiControllerApi.class);
        claims = apiClient.buildClient(ClaimsApiControllerApi.class);

        initApi = apiClient.buildClient(InitApiControllerApi.class);
        authApi = apiClient.buildClient(AuthApiControllerApi.class);

    }

    /**
     * A null user throws NullPointerException here, unlike the authorize methods, which turn
     * errors into false.
     */
    public boolean isAuthenticated(CbacUserDetails user) {
        return user.isAuthenticated;
    }

    /**
     * Blocks the caller until the init call completes or fails with something other than a
     * connection error. A message containing "Failed to connect" causes a 5-second sleep and
     * another attempt, with no retry limit. Any other exception ends the loop after its stack
     * trace is printed, so the method returns normally either way. If the thread is interrupted,
     * the interrupt flag is restored and the method returns without initializing.
     */
    public void InitCbac(InitDto initDto) {
        boolean inited = false;

        // retry every 5 seconds while the server is unreachable
        while (!inited) {
            try {
                initApi.initCbac(initDto);
                inited = true;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                if (e.getMessage() != null && e.getMessage().contains("Failed to connect")) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    inited = true;
                    e.printStackTrace();
                }
            }
        }
    }

    public void cbacMvcLogin(HttpServletResponse resp) {
        try {
            resp.sendRedirect("/cbacmvc/login");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cbacMvcLogout(HttpServletResponse resp) {
        try {
            resp.sendRedirect("/cbacmvc/logout");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, including network or server errors, becomes a result with success false and
     * message "error happened", so callers test success instead of catching.
     */
    public LoginResultDto cbacApiLogin(String userIdentifier, String userPassword) {
        try {
            LoginDto dto = new LoginDto();
            dto.setIdentifier(userIdentifier);
            dto.setPassword(userPassword);
            return authApi.login(dto);
        } catch (Exception e) {
            LoginResultDto resDto = new LoginResultDto();
            resDto.setMessage("error happened");
            resDto.setSuccess(false);
            return resDto;
        }
    }

    /**
     * Grants access only when a single claim context matches all three of claim name, context type
     * equal to resourceType, and resource id. Any exception, for example from a null claims list
     * or a null field on a context, yields false, so incomplete data denies access.
     */
    public boolean cbacAuthorizeByClaim(CbacUserDetails user, String resourceType, String resourceId, String claim) {
        try {
            if (user.claims.stream().anyMatch(cc -> cc.getClaimName().equals(claim)
                    && cc.getContextType().equals(resourceType) && cc.getResourceId().equals(resourceId))) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The id is compared through toString, so Integer 42 matches "42", but Double 42.0 gives
     * "42.0" and does not. A null number throws and yields false.
     */
    public boolean cbacAuthorizeByClaim(CbacUserDetails user, String resourceType, Number resourceIdn, String claim) {
        try {
            String resourceId = resourceIdn.toString();
            if (user.claims.stream().anyMatch(cc -> cc.getClaimName().equals(claim)
                    && cc.getContextType().equals(resourceType) && cc.getResourceId().equals(resourceId))) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same matching as the claim check, but on role name instead of claim name.
     */
    public boolean cbacAuthorizeByRole(CbacUserDetails user, String resourceType, String resourceId, String role) {
        try {
            if (user.claims.stream().anyMatch(cc -> cc.getRoleName().equals(role)
                    && cc.getContextType().equals(resourceType) && cc.getResourceId().equals(resourceId))) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Number variant of the role check, with the same toString conversion as the numeric claim
     * overload.
     */
    public boolean cbacAuthorizeByRole(CbacUserDetails user, String resourceType, Number resourceIdn, String role) {
        try {
            String resourceId = resourceIdn.toString();
            if (user.claims.stream().anyMatch(cc -> cc.getRoleName().equals(role)
                    && cc.getContextType().equals(resourceType) && cc.getResourceId().equals(resourceId))) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
