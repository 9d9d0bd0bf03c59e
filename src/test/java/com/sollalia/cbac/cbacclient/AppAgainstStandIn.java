/*
 * Base class for the end-to-end tests. start launches a CbacServerStub and then the given example
 * app, each on a free port. It points the app at the server and at its own base URL, and leaves
 * those URLs in static fields for the subclasses. Subclasses call start from their @BeforeAll; the
 * inherited @AfterAll closes the app before stopping the server.
 */
package com.sollalia.cbac.cbacclient;

import cbacstub.CbacServerStub;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** Runs an example app, as its main method does, against the CBAC server stand-in, both on free ports. */
public abstract class AppAgainstStandIn {
    public static final Path DATA = Paths.get("stubs/cbac-data.json");
    /**
     * The JDK HttpClient follows no redirects by default, so the tests see each 302 and its
     * Location header and make every hop themselves.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    protected static CbacServerStub stub;
    protected static String stubUrl;
    protected static String base;
    private static ConfigurableApplicationContext app;

    protected static void start(Class<?> appClass, String configName) throws IOException {
        // Port 0 lets the OS pick a port, and port() reads back the one actually bound.
        stub = new CbacServerStub(0, DATA);
        stubUrl = "http://localhost:" + stub.port();
        // Binding port 0 and closing the socket gives a port that is free at that moment; the app
        // then binds it.
        int port = freePort();
        base = "http://localhost:" + port;
        // Command-line arguments take precedence over the properties file, so the app's port and
        // both URLs come from this test run.
        app = new SpringApplicationBuilder(appClass).properties("spring.config.name=" + configName)
                .run("--server.port=" + port, "--cbac.client.mybaseurl=" + base, "--cbac.client.cbacserver=" + stubUrl);
    }

    @AfterAll
    static void stop() {
        // The app is closed first so that it stops calling the server before the server goes away.
        app.close();
        stub.stop();
    }

    protected static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
