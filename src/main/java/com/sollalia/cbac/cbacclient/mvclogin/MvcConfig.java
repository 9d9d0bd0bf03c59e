/*
 * Spring configuration that builds, from cbac.client.* properties, the CbacClient bean and the
 * RestTemplate injected into the filter and the controller.
 */
package com.sollalia.cbac.cbacclient.mvclogin;

import com.sollalia.cbac.cbacclient.CbacClient;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class MvcConfig {

    @Value("${cbac.client.cbacserver}")
    String cbacServerUrl;

    @Value("${cbac.client.admin.email}")
    String adminEmail;

    @Value("${cbac.client.admin.password}")
    String adminPassword;

    /**
     * Splits on commas without trimming: "/a,/b" gives ["/a","/b"], while "/a, /b" keeps the
     * leading space in " /b".
     */
    @Value("#{'${cbac.client.ignoreurls}'.split(',')}")
    List<String> ignoreUrls;

    @Value("${cbac.client.unauthrized.redirect}")
    String unauthRedirect;

    @Bean
    public CbacClient getCbacclient()
    {
        return new CbacClient(cbacServerUrl, adminEmail, adminPassword, ignoreUrls.toArray(new String[0]), unauthRedirect);
    }

    @Bean
    public RestTemplate getRestTemplate()
    {
        // A default RestTemplate; the filter and the controller each use it to call the server's
        // userclaims endpoint.
        return new RestTemplate();
    }

}
