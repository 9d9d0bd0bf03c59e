/*
 * STAND-IN for the CBAC server, which can't be had here. It is not that server: a small JDK HttpServer on
 * localhost that serves only what the cbacclient library calls, each reply computed from the request and
 * the users, admin and JWT secret of one data file (stubs/cbac-data.json).
 * Start: mvn spring-boot:run -Dstart-class=cbacstub.CbacServerStub -Dspring-boot.run.arguments=PORT
 */
package cbacstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CbacServerStub {
    private static final String FORM = "/mvc/login/forms/loginform";
    private final ObjectMapper json = new ObjectMapper();
    private final JsonNode data;
    private final HttpServer server;
    /** the userclaims reply of each login form code */
    private final Map<String, ObjectNode> codes = new ConcurrentHashMap<>();
    public volatile int initialisations;

    public static void main(String[] args) throws IOException {
        CbacServerStub stub = new CbacServerStub(Integer.parseInt(args.length > 0 ? args[0] : "8090"),
                Paths.get(args.length > 1 ? args[1] : "stubs/cbac-data.json"));
        System.out.println("CBAC server stand-in on http://localhost:" + stub.port());
    }

    public CbacServerStub(int port, Path dataFile) throws IOException {
        data = json.readTree(dataFile.toFile());
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(FORM, this::loginForm);
        server.createContext("/api/auth/userclaims", this::userClaims);
        server.createContext("/api/auth/login", this::apiLogin);
        server.createContext("/api/users/", this::claimContexts);
        server.createContext("/api/init", this::init);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void loginForm(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonNode user = user(p.get("identifier"), p.get("password"));
            if (user != null) {
                String code = UUID.randomUUID().toString();
                ObjectNode reply = json.createObjectNode().put("success", true)
                        .put("timestamp", System.currentTimeMillis())
                        .put("userIdentifier", user.get("identifier").asText())
                        .put("firstName", user.get("firstName").asText())
                        .put("lastName", user.get("lastName").asText());
                reply.set("claimCtxs", user.get("claimContexts"));
                codes.put(code, reply);
                ex.getResponseHeaders().add("Location", p.get("returnurl") + "?cbacAuthCode=" + code);
                send(ex, 302, "", "text/plain");
                return;
            }
            p.put("message", "Wrong identifier or password");
        }
        String returnUrl = p.getOrDefault("returnurl", "").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        send(ex, 200, "<html><body><h1>CBAC login</h1><p>" + p.getOrDefault("message", "") + "</p>"
                + "<form method=\"post\" action=\"" + FORM + "/post\">"
                + "<input type=\"hidden\" name=\"returnurl\" value=\"" + returnUrl + "\">"
                + "<input name=\"identifier\"> <input type=\"password\" name=\"password\"> <button>Log in</button>"
                + "</form></body></html>", "text/html");
    }

    private void userClaims(HttpExchange ex) throws IOException {
        ObjectNode reply = codes.get(params(ex.getRequestURI().getRawQuery()).getOrDefault("cbacAuthCode", ""));
        sendJson(ex, 200, reply != null ? reply : json.createObjectNode().put("success", false));
    }

    private void apiLogin(HttpExchange ex) throws IOException {
        JsonNode login = json.readTree(ex.getRequestBody());
        JsonNode user = user(login.path("identifier").asText(), login.path("password").asText());
        if (user == null) {
            sendJson(ex, 200, json.createObjectNode().put("success", false).put("message", "Wrong identifier or password"));
            return;
        }
        String token = Jwts.builder()
                .claim("identifier", user.get("identifier").asText())
                .claim("loginIdentifier", UUID.randomUUID().toString())
                .claim("firstName", user.get("firstName").asText())
                .claim("lastName", user.get("lastName").asText())
                .signWith(SignatureAlgorithm.HS256, data.get("jwtSecret").asText().getBytes(StandardCharsets.UTF_8))
                .compact();
        sendJson(ex, 200, json.createObjectNode().put("success", true).put("message", "Logged in").put("token", token));
    }

    /** GET /api/users/{identifier}/claimcontexts */
    private void claimContexts(HttpExchange ex) throws IOException {
        if (notAdmin(ex)) {
            return;
        }
        String[] path = ex.getRequestURI().getPath().split("/");
        for (JsonNode user : data.get("users")) {
            if (path.length == 5 && "claimcontexts".equals(path[4]) && user.get("identifier").asText().equals(path[3])) {
                ObjectNode reply = json.createObjectNode();
                reply.set("list", user.get("claimContexts"));
                sendJson(ex, 200, reply);
                return;
            }
        }
        send(ex, 404, "Not found", "text/plain");
    }

    private void init(HttpExchange ex) throws IOException {
        if (notAdmin(ex)) {
            return;
        }
        initialisations++;
        System.out.println("A client initialised (" + initialisations + " so far)");
        send(ex, 200, "", "text/plain");
    }

    private boolean notAdmin(HttpExchange ex) throws IOException {
        String admin = "basic " + data.get("adminEmail").asText() + ":" + data.get("adminPassword").asText();
        if (admin.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return false;
        }
        send(ex, 401, "Unauthorized", "text/plain");
        return true;
    }

    private JsonNode user(String identifier, String password) {
        for (JsonNode user : data.get("users")) {
            if (user.get("identifier").asText().equals(identifier) && user.get("password").asText().equals(password)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private void sendJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        send(ex, status, json.writeValueAsString(body), "application/json");
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
