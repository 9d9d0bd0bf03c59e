/*
 * Serves a plain-text page with the request's user and two authorization answers, behind the
 * cookie login that @EnableCbacMvcLogin turns on. The /login and /logout endpoints hand the
 * response to CbacClient. MvcLoginTest shows the flow: /page without a cookie is redirected to
 * /cbacmvc/login, / and /open are served to the anonymous user, and /login and /logout redirect on
 * to /cbacmvc/login and /cbacmvc/logout.
 */
package example.mvc;

import com.sollalia.cbac.cbacclient.CbacClient;
import com.sollalia.cbac.cbacclient.CbacUserDetails;
import com.sollalia.cbac.cbacclient.mvclogin.EnableCbacMvcLogin;

import java.security.Principal;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** An app that takes the cookie login; its settings are examples/mvcexample.properties. */
@SpringBootApplication
@EnableCbacMvcLogin
@RestController
public class MvcExampleApp {

    @Autowired
    CbacClient cbacClient;

    public static void main(String[] args) {
        new SpringApplicationBuilder(MvcExampleApp.class).properties("spring.config.name=mvcexample").run(args);
    }

    @GetMapping({"/", "/page", "/open"})
    public String page(Principal principal) {
        // For the anonymous user, getName() is null and the page reads "user: null", as
        // MvcLoginTest expects.
        CbacUserDetails user = (CbacUserDetails) principal;
        return "user: " + user.getName() + " " + user.firstName + " " + user.lastName
                + "\nauthenticated: " + cbacClient.isAuthenticated(user)
                + "\nclaim project.edit on project 1: " + cbacClient.cbacAuthorizeByClaim(user, "project", "1", "project.edit")
                + "\nrole viewer on project 1: " + cbacClient.cbacAuthorizeByRole(user, "project", "1", "viewer") + "\n";
    }

    @GetMapping("/login")
    public void login(HttpServletResponse response) {
        // MvcLoginTest expects this to answer with a 302 to the app's /cbacmvc/login.
        cbacClient.cbacMvcLogin(response);
    }

    @GetMapping("/logout")
    public void logout(HttpServletResponse response) {
        // MvcLoginTest expects a 302 to /cbacmvc/logout, which then clears the cookie.
        cbacClient.cbacMvcLogout(response);
    }
}
