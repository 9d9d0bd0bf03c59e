package com.sollalia.cbac.cbacapiclient;

import com.sollalia.cbac.cbacapiclient.auth.HttpBearerAuth;

import feign.Feign;
import feign.RequestInterceptor;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.okhttp.OkHttpClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the Feign clients of the CBAC server's HTTP API on one base path,
 * with the added authorisations put on every request.
 */
public class ApiClient {
    private final Map<String, RequestInterceptor> authorizations = new LinkedHashMap<>();
    /** one HTTP client, so one connection pool, for all the APIs */
    private final OkHttpClient client = new OkHttpClient();
    private String basePath = "";

    public void addAuthorization(String authName, HttpBearerAuth authorization) {
        authorizations.put(authName, authorization);
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public <T> T buildClient(Class<T> clientClass) {
        return Feign.builder()
                .client(client)
                .encoder(new JacksonEncoder())
                .decoder(new JacksonDecoder())
                .requestInterceptors(authorizations.values())
                .target(clientClass, basePath);
    }
}
