/*
 * Runs a Spring Boot web API behind the bearer-token login that @EnableCbacApiLogin switches on,
 * with one injected CbacClient shared by all its code. After startup, a CommandLineRunner posts an
 * empty InitDto through that client. POST /login passes the identifier and password to the client
 * and returns its LoginResultDto as the JSON answer. GET /me reports the request's principal and
 * several authorization answers for it.
 */
package example.api;

import com.sollalia.cbac.cbacapiclient.Models.InitDto;
import com.sollalia.cbac.cbacapiclient.Models.LoginDto;
import com.sollalia.cbac.cbacapiclient.Models.LoginResultDto;
import com.sollalia.cbac.cbacclient.CbacClient;
import com.sollalia.cbac.cbacclient.CbacUserDetails;
import com.sollalia.cbac.cbacclient.apilogin.EnableCbacApiLogin;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** An API that takes the bearer login; its settings are examples/apiexample.properties. */
@SpringBootApplication
@EnableCbacApiLogin
@RestController
public class ApiExampleApp {

    /**
     * Injected by Spring and used by the startup runner and both handlers, so all of them talk to
     * the server configured in the properties.
     */
    @Autowired
    CbacClient cbacClient;

    public static void main(String[] args) {
        // Setting spring.config.name makes Spring Boot look for apiexample.properties instead of
        // application.properties.
        new SpringApplicationBuilder(ApiExampleApp.class).properties("spring.config.name=apiexample").run(args);
    }

    @Bean
    CommandLineRunner initCbac() {
        // The lambda runs once, after the application context has started; ApiLoginTest expects
        // this to count exactly one initialisation on the server.
        return args -> cbacClient.InitCbac(new InitDto());
    }

    @PostMapping("/login")
    public LoginResultDto login(@RequestBody LoginDto login) {
        return cbacClient.cbacApiLogin(login.identifier, login.password);
    }

    @GetMapping("/me")
    public Map<String, Object> me(Principal principal) {
        // The cast expects the principal that the CBAC login puts on the request; a principal of
        // another type would make it throw ClassCastException.
        CbacUserDetails user = (CbacUserDetails) principal;
        // LinkedHashMap keeps insertion order, so the JSON answer lists the keys in the order they
        // are put.
        Map<String, Object> answers = new LinkedHashMap<>();
        answers.put("principal", user);
        answers.put("isAuthenticated", cbacClient.isAuthenticated(user));
        answers.put("claimProjectEditOn1", cbacClient.cbacAuthorizeByClaim(user, "project", "1", "project.edit"));
        // Asks the same question as the line above with the number 1 instead of the string "1";
        // ApiLoginTest expects both to give the same answer (false for bob, true for alice).
        answers.put("claimProjectEditOn1Number", cbacClient.cbacAuthorizeByClaim(user, "project", 1, "project.edit"));
        answers.put("roleEditorOn2", cbacClient.cbacAuthorizeByRole(user, "project", "2", "editor"));
        // Same pairing with 2L for the role check; ApiLoginTest expects true for bob and false for
        // alice.
        answers.put("roleEditorOn2Number", cbacClient.cbacAuthorizeByRole(user, "project", 2L, "editor"));
        return answers;
    }
}
