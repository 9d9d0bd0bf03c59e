/*
 * Controller for the browser side of sign-in: it sends the user to the cbac server login form,
 * receives the auth code back, and clears it on logout. The code is kept in the "cbac" cookie and
 * its claims in InMemoryHolder.UserInfoMap, which are the same cookie and map that CbacMvcFilter
 * reads on every request. The flow runs login, then the server form, then return, and finally a
 * redirect to baseurl.
 */
package com.sollalia.cbac.cbacclient.mvclogin;

import com.sollalia.cbac.cbacclient.CbacClient;
import com.sollalia.cbac.cbacclient.InMemoryHolder;
import com.sollalia.cbac.cbacclient.LoginResultCbacDto;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;

@Controller
public class LoginMvcController {

    @Autowired
    RestTemplate restTemplate;

    @Value("${cbac.client.mybaseurl}")
    String baseurl;

    @Value("${cbac.client.cbacserver}")
    String cbacserver;

    @GetMapping(value = "/cbacmvc/login")
    public String login(Model model, HttpServletRequest req) {
        // The server is given baseurl + "/cbacmvc/return" as the return URL, so that URL must
        // reach returnCbacMvc below.
        return "redirect:" + cbacserver + "/mvc/login/forms/loginform/get?returnurl="+baseurl+"/cbacmvc/return";
    }

    @GetMapping("/cbacmvc/return")
    public String returnCbacMvc(Model model, HttpServletResponse res, @RequestParam(value = "cbacAuthCode", required = false) String cbacAuthCode) {

        LoginResultCbacDto userInfo = null;
        // The code parameter is optional. A code that is already cached is reused without setting
        // a new cookie.
        if(InMemoryHolder.UserInfoMap.containsKey(cbacAuthCode))
        {
            userInfo = InMemoryHolder.UserInfoMap.get(cbacAuthCode);
        }
        else {
            userInfo = restTemplate.getForObject(CbacClient.serverUrl + "/api/auth/userclaims?cbacAuthCode=" + cbacAuthCode, LoginResultCbacDto.class);
            // On failure nothing is cached and no cookie is set. The user is still redirected to
            // the base URL, where the filter treats them as unauthenticated.
            if (userInfo.success) {
                InMemoryHolder.UserInfoMap.put(cbacAuthCode, userInfo);

                Cookie cookie = new Cookie("cbac", cbacAuthCode);
                cookie.setPath("/");
                // 60*60 = 3600 seconds, which matches the filter's one-hour timestamp limit.
                cookie.setMaxAge(60 * 60);
                res.addCookie(cookie);
            }
        }
      return "redirect:" + baseurl;
    }

    @GetMapping("/cbacmvc/logout")
    public String logout(Model model, HttpServletResponse res, HttpServletRequest req) {
        String cbac = null;

        try {
            // The same cookie lookup as the filter: a missing cookie throws and leaves cbac null.
            cbac = Arrays.asList(req.getCookies()).stream().filter(x->x.getName().equals("cbac")).collect(Collectors.toList()).get(0).getValue();
        }
        catch (Exception e){

        }



        if(cbac!=null)
        {
            // Drops the claims so the code no longer resolves from the cache.
            InMemoryHolder.UserInfoMap.remove(cbac);
        }

        // Max age 0 deletes the cookie; path "/" must match the path used when it was set.
        Cookie cookie = new Cookie("cbac", null);
        cookie.setPath("/");
        cookie.setMaxAge(0);
        res.addCookie(cookie);

        return "redirect:" + baseurl;
    }

}
