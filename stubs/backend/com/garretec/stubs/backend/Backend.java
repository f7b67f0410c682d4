// Stand-in for the company's VoIP backend (login, profile, error logs, call logs), which can't be had
// here. It serves the app's endpoints over HTTP on 127.0.0.1 from the agents in agents.json, and keeps
// what it received so that tests can read it.
package com.garretec.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

public final class Backend {
    private static final String[] IDENTIFIER_FIELDS = {"login", "email_or_phone", "email", "phone", "mobile", "username"};
    private static final Pattern DISPOSITION_PARAM = Pattern.compile("(name|filename)=\"([^\"]*)\"");

    private final Path agentsJson;
    private final String sipServerAddress;
    private final Object lock = new Object();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final List<String> errorLogs = new ArrayList<>();
    private final List<Map<String, Object>> callLogs = new ArrayList<>();
    private JsonArray agents;
    private HttpServer server;
    private int port;

    private Backend(Path agentsJson, String sipServerAddress) {
        this.agentsJson = agentsJson;
        this.sipServerAddress = sipServerAddress;
    }

    public static Backend start(Path agentsJson, String sipServerAddress) throws IOException {
        Backend backend = new Backend(agentsJson, sipServerAddress);
        backend.load();
        backend.resume();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public synchronized void reset() throws IOException {
        load();
        if (server == null) resume();
    }

    public void revokeTokens() {
        synchronized (lock) {
            tokens.clear();
        }
    }

    /** Stops serving, so the app's requests fail to connect. */
    public synchronized void pause() {
        server.stop(0);
        server = null;
    }

    /** Serves again, on the port it had before. */
    public synchronized void resume() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/login", exchange -> handle(exchange, this::login));
        server.createContext("/api/mobile/profile", exchange -> handle(exchange, this::profile));
        server.createContext("/api/mobile/error-logs", exchange -> handle(exchange, this::errorLog));
        server.createContext("/api/mobile/call-logs", exchange -> handle(exchange, this::callLog));
        server.start();
        port = server.getAddress().getPort();
    }

    public List<String> errorLogs() {
        synchronized (lock) {
            return new ArrayList<>(errorLogs);
        }
    }

    public List<Map<String, Object>> callLogs() {
        synchronized (lock) {
            return new ArrayList<>(callLogs);
        }
    }

    public double balanceOf(String email) {
        synchronized (lock) {
            return findAgent(email).get("current_balance").getAsDouble();
        }
    }

    private void load() throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(agentsJson)).getAsJsonObject();
        synchronized (lock) {
            agents = data.getAsJsonArray("agents");
            tokens.clear();
            errorLogs.clear();
            callLogs.clear();
        }
    }

    private interface Route {
        Reply answer(HttpExchange exchange) throws IOException;
    }

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        synchronized (lock) {
            reply = route.answer(exchange);
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply login(HttpExchange exchange) {
        JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String password = text(body, "password");
        for (String field : IDENTIFIER_FIELDS) {
            JsonObject agent = findAgent(text(body, field));
            if (agent != null && agent.get("password").getAsString().equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, agent);
                JsonObject session = session(agent);
                session.addProperty("access_token", token);
                session.addProperty("token_type", "Bearer");
                return new Reply(200, session);
            }
        }
        String message = "These credentials do not match our records.";
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject errors = new JsonObject();
        errors.add("login", messages);
        JsonObject failure = message(message);
        failure.add("errors", errors);
        return new Reply(422, failure);
    }

    private Reply profile(HttpExchange exchange) {
        JsonObject agent = tokenAgent(exchange);
        if (agent == null) return new Reply(401, message("Unauthenticated."));
        return new Reply(200, session(agent));
    }

    private Reply errorLog(HttpExchange exchange) {
        JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        errorLogs.add(text(body, "error"));
        return new Reply(201, message("Error log stored."));
    }

    private Reply callLog(HttpExchange exchange) throws IOException {
        String boundary = MediaType.get(exchange.getRequestHeaders().getFirst("Content-Type")).parameter("boundary");
        Map<String, Object> log = new LinkedHashMap<>();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                Matcher params = DISPOSITION_PARAM.matcher(part.headers().get("Content-Disposition"));
                Map<String, String> disposition = new HashMap<>();
                while (params.find()) disposition.put(params.group(1), params.group(2));
                String name = disposition.get("name");
                if (disposition.containsKey("filename")) {
                    log.put(name, part.body().readByteArray());
                    log.put(name + "_filename", disposition.get("filename"));
                } else {
                    log.put(name, part.body().readUtf8());
                }
            }
        }
        JsonObject agent = tokenAgent(exchange);
        if (agent == null) return new Reply(401, message("Unauthenticated."));
        callLogs.add(log);
        if (log.get("cost_amount") != null) {
            double balance = agent.get("current_balance").getAsDouble() - Double.parseDouble((String) log.get("cost_amount"));
            agent.addProperty("current_balance", balance);
        }
        return new Reply(201, message("Call log stored."));
    }

    private JsonObject tokenAgent(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return tokens.get(authorization.substring("Bearer ".length()));
    }

    private JsonObject findAgent(String identifier) {
        if (identifier == null) return null;
        for (JsonElement element : agents) {
            JsonObject agent = element.getAsJsonObject();
            for (String key : new String[] {"email", "phone", "username"}) {
                if (identifier.equalsIgnoreCase(text(agent, key))) return agent;
            }
        }
        return null;
    }

    /** The body of a successful login or profile answer: the user and their SIP accounts. */
    private JsonObject session(JsonObject agent) {
        JsonObject user = new JsonObject();
        for (String key : new String[] {"id", "name", "email", "phone", "role", "call_rate", "current_balance"}) {
            user.add(key, agent.get(key));
        }
        JsonArray accounts = new JsonArray();
        for (JsonElement element : agent.getAsJsonArray("sip_accounts")) {
            JsonObject account = element.getAsJsonObject().deepCopy();
            account.addProperty("sip_server", sipServerAddress);
            accounts.add(account);
        }
        JsonObject session = new JsonObject();
        session.add("user", user);
        session.add("sip_accounts", accounts);
        return session;
    }

    private static JsonObject message(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("message", text);
        return object;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }
}
