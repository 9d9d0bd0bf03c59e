/*
 * Servlet filter that decides, for each request, whether the caller is signed in through a "cbac"
 * cookie, and wraps the request with the resulting user details before passing it on. It first
 * builds the list of paths that may pass without sign-in. It then reads the cookie and resolves
 * its code to user claims, either from the shared static InMemoryHolder.UserInfoMap or from the
 * remote server, and rejects claims older than one hour. When secureall is true, unauthenticated
 * requests to other paths are redirected; otherwise they continue with an empty CbacUserDetails.
 */
package com.sollalia.cbac.cbacclient.mvclogin;

import com.sollalia.cbac.cbacclient.CbacClient;
import com.sollalia.cbac.cbacclient.CbacHttpRequestWrapper;
import com.sollalia.cbac.cbacclient.CbacUserDetails;
import com.sollalia.cbac.cbacclient.InMemoryHolder;
import com.sollalia.cbac.cbacclient.LoginResultCbacDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class CbacMvcFilter implements Filter {

    @Value("${cbac.client.secureall}")
    boolean secureall;

    @Value("${cbac.client.mybaseurl}")
    String baseurl;

    @Autowired
    RestTemplate restTemplate;



    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse)response;
        CbacHttpRequestWrapper reqWrapper = new CbacHttpRequestWrapper(req);
        // Servlet path plus path info, lower-cased; for example, servlet path "/App" with path
        // info "/Items" gives "/app/items". matchesPath also lower-cases each open path, so the
        // comparison ignores case.
        String uri = (req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo())).toLowerCase();

        boolean forcePassFlag = false;
        // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList before the
        // extra entries are added; this also leaves CbacClient.openUrls unchanged.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(CbacClient.openUrls));
        list.add("/cbacmvc");
        list.add("/error");
        // The unauthorized redirect target must itself pass, or a request redirected to it would
        // be redirected again.
        list.add(CbacClient.unAuthMvcRedirect);
       // A literal "BASEURL" entry in the open list lets the exact site root through, with or
       // without a trailing slash. Here the full request URL is compared, not the path.
       if(list.contains("BASEURL") && (req.getRequestURL().toString().equals(baseurl) || req.getRequestURL().toString().equals(baseurl+"/"))){
            forcePassFlag = true;
       }
        if(list.stream().anyMatch(x->matchesPath(uri, x)))
            forcePassFlag = true;

        String cbacAuthCode = null;

        try {
            // A null cookie array or a missing "cbac" cookie throws here and is swallowed, which
            // leaves the code null. If several cookies share the name, the first one wins.
            cbacAuthCode = Arrays.asList(req.getCookies()).stream().filter(x -> x.getName().equals("cbac")).collect(Collectors.toList()).get(0).getValue();
        }catch (Exception exception){
        }

        if(cbacAuthCode == null){
            if(secureall){
                if(!forcePassFlag) {
                    res.sendRedirect("/cbacmvc/login");
                    return;
                }
                else {
                    reqWrapper.cbacUser = new CbacUserDetails();
                    chain.doFilter(reqWrapper, response);
                    return;
                }
            }
            else{
                reqWrapper.cbacUser = new CbacUserDetails();
                chain.doFilter(reqWrapper, response);
                return;
            }
        }


        try{
            LoginResultCbacDto userInfo = null;

            // A cached code skips the remote call and the success check; only the age check below
            // applies to it.
            if(InMemoryHolder.UserInfoMap.containsKey(cbacAuthCode))
            {
                userInfo = InMemoryHolder.UserInfoMap.get(cbacAuthCode);
            }
            else {
                userInfo = restTemplate.getForObject(CbacClient.serverUrl + "/api/auth/userclaims?cbacAuthCode=" + cbacAuthCode, LoginResultCbacDto.class);
                // A rejected code clears the cookie (same name, path "/", max age 0) so the
                // browser stops sending it. Any exception from here on, including a failed server
                // call, lands in the catch below.
                if(!userInfo.success) {
                    Cookie cookie = new Cookie("cbac", null);
                    cookie.setPath("/");
                    cookie.setMaxAge(0);
                    res.addCookie(cookie);
                    throw new Exception("wrong authcode");
                }


                // 60*60*1000 = 3,600,000 ms, or one hour. The timestamp is compared with
                // currentTimeMillis, so it is treated as epoch milliseconds. This matches the
                // one-hour cookie set in returnCbacMvc.
                if(System.currentTimeMillis() - userInfo.getTimestamp() > 60*60*1000){
                    Cookie cookie = new Cookie("cbac", null);
                    cookie.setPath("/");
                    cookie.setMaxAge(0);
                    res.addCookie(cookie);
                    throw new Exception("wrong authcode time");

                }

                // Only codes that passed both checks are cached.
                InMemoryHolder.UserInfoMap.put(cbacAuthCode,userInfo);
            }

            // Repeats the age check so that cached entries also expire after an hour. The stale
            // entry stays in the map.
            if(System.currentTimeMillis() - userInfo.getTimestamp() > 60*60*1000){
                Cookie cookie = new Cookie("cbac", null);
                cookie.setPath("/");
                cookie.setMaxAge(0);
                res.addCookie(cookie);
                throw new Exception("wrong authcode time");
            }


            reqWrapper.cbacUser = new CbacUserDetails(true,userInfo.getUserIdentifier(),userInfo.getFirstName(),userInfo.getLastName(),userInfo.getClaimCtxs());
        }
        catch (Exception exception){
            // Failures are handled like a missing cookie, except that the redirect goes to
            // CbacClient.unAuthMvcRedirect instead of /cbacmvc/login.
            if(secureall){
                if(!forcePassFlag) {
                    res.sendRedirect(CbacClient.unAuthMvcRedirect);
                    return;
                }
                else {
                    reqWrapper.cbacUser = new CbacUserDetails();
                    chain.doFilter(reqWrapper, response);
                    return;
                }
            }
            else{
                reqWrapper.cbacUser = new CbacUserDetails();
                chain.doFilter(reqWrapper, response);
                return;
            }
        }
        // Reached only after a successful lookup, with the wrapper carrying the authenticated
        // user.
        chain.doFilter(reqWrapper, response);
    }

    /**
     * An open URL matches the path itself and anything below it by segment. For example, "/api"
     * matches "/api" and "/api/x" but not "/apix", and "/docs/" matches "/docs/a" but not "/docs".
     * A null or empty entry never matches.
     */
    private static boolean matchesPath(String path, String openUrl) {
        if (openUrl == null || openUrl.isEmpty()) {
            return false;
        }
        String prefix = openUrl.toLowerCase();
        if (path.equals(prefix)) {
            return true;
        }
        return prefix.endsWith("/") ? path.startsWith(prefix) : path.startsWith(prefix + "/");
    }

}
