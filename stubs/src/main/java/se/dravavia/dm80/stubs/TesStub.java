/*
 * Stand-in for TES, the outside care-planning server that the DM80 programs call over HTTP.
 * It serves, on this machine's loopback, only the routes that the programs call, on the data
 * file it is given (persons, accounts, departments, sequences, day schedules, zones, alarm
 * reasons), and keeps the alarms that are registered with it, their states and the department
 * registrations that it is sent in memory.
 * A call that carries an Authorization bearer token is refused with 401 unless the token is one
 * that it handed out: by its login, or the data file's "dm80Token" (what SystemParameter 77
 * holds) or "externalToken" (the external connection's token).
 *
 * Start: TesStub [port] [data file]   (defaults 8095 and stubs/tes-data.json)
 * The programs reach it through SystemParameter 75 = http://127.0.0.1:8095/
 */
package se.dravavia.dm80.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TesStub {

    private static final Set<String> ALARM_STATES = Set.of("accepted", "rejected", "done", "callended",
            "callconnected", "timedout", "paged");

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer server;
    /** Registered alarms by guid: the request that registered them and the states they went through. */
    public final Map<String, List<String>> alarmStates = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> alarms = new ConcurrentHashMap<>();
    public final List<JsonObject> wlrAlarms = new ArrayList<>();
    public final List<JsonObject> departmentRegistrations = new ArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public TesStub(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        new TesStub(port, Path.of(args.length > 1 ? args[1] : "stubs/tes-data.json"));
        System.out.println("TES stand-in listening on http://127.0.0.1:" + port + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] p = path.substring(1).split("/");
        System.out.println("TES " + method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        try {
            if (!path.equals("/login") && ex.getRequestHeaders().containsKey("Authorization") && !knownToken(bearer(ex))) {
                reply(ex, 401, error("Unauthorized", "Unknown token", 401));
            } else if (method.equals("POST") && path.equals("/login")) {
                login(ex, JsonParser.parseString(body).getAsJsonObject());
            } else if (path.equals("/logout")) {
                boolean known = sessions.remove(bearer(ex));
                reply(ex, known ? 200 : 401, known ? null : error("Unauthorized", "Not logged in", 401));
            } else if (method.equals("POST") && path.equals("/alarms")) {
                JsonObject alarm = JsonParser.parseString(body).getAsJsonObject();
                String guid = alarm.has("AlarmId") ? alarm.get("AlarmId").getAsString() : UUID.randomUUID().toString();
                alarms.put(guid, alarm);
                alarmStates.put(guid, new ArrayList<>(List.of("registered")));
                reply(ex, 200, alarmResponse(200, guid, "Alarm registered"));
            } else if (method.equals("POST") && p.length == 3 && p[0].equals("alarms") && ALARM_STATES.contains(p[2])) {
                List<String> states = alarmStates.get(p[1]);
                if (states == null) {
                    reply(ex, 404, alarmResponse(404, null, "Unknown alarm " + p[1]));
                } else {
                    states.add(p[2]);
                    reply(ex, 200, alarmResponse(200, p[1], "Alarm " + p[2]));
                }
            } else if (method.equals("POST") && path.equals("/alarms/wlr")) {
                wlrAlarms.add(JsonParser.parseString(body).getAsJsonObject());
                reply(ex, 200, null);
            } else if (method.equals("POST") && path.equals("/colleagues/department")) {
                JsonObject registration = JsonParser.parseString(body).getAsJsonObject();
                departmentRegistrations.add(registration);
                reply(ex, 200, registration);
            } else if (method.equals("GET")) {
                get(ex, path, p, query);
            } else {
                reply(ex, 404, error("NotFound", "No route " + method + " " + path, 404));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, error("BadRequest", String.valueOf(e.getMessage()), 400));
        }
    }

    private void get(HttpExchange ex, String path, String[] p, Map<String, String> query) throws IOException {
        switch (path) {
            case "/ping" -> reply(ex, 200, object("healthy", "true"));
            case "/parameters/alarmreasons" -> reply(ex, 200, wrap("parameters", data.get("alarmReasons")));
            case "/alarms/accounts" -> reply(ex, 200, wrap("accounts", data.get("accounts")));
            case "/alarms/departments" -> reply(ex, 200, wrap("departments", data.get("departments")));
            case "/alarms/persons" -> reply(ex, 200, data.get("persons"));
            case "/alarms/sequences" -> reply(ex, 200, wrap("alarmSequences", data.get("sequences")));
            case "/alarms/dayschedules" -> reply(ex, 200, data.get("daySchedules"));
            case "/alarms/alarmzones" -> reply(ex, 200, data.get("alarmZones"));
            case "/persons/find" -> {
                JsonObject person = findPerson(query.get("alarmcode"), query.get("id"));
                reply(ex, person == null ? 404 : 200, person == null ? error("NotFound", "No such person", 404) : person);
            }
            case "/alarms/alarminfo" -> {
                JsonObject person = findPerson(query.get("alarmCode"), null);
                JsonObject info = new JsonObject();
                info.add("personInfo", person);
                reply(ex, person == null ? 404 : 200, person == null ? error("NotFound", "No such alarm code", 404) : info);
            }
            default -> {
                if (p.length == 3 && path.startsWith("/alarms/sequences/")) {
                    JsonElement sequence = byField(data.getAsJsonArray("sequences"), "id", p[2]);
                    reply(ex, sequence == null ? 404 : 200, sequence);
                } else if (p.length == 2 && p[0].equals("token")) {
                    // The token check of the WLR external connection: the token in the path must be the
                    // one that the data file names, and the query must carry it as its key.
                    String token = data.get("externalToken").getAsString();
                    boolean ok = p[1].equals(token) && token.equals(query.get("x-evity-fw-apikey"));
                    reply(ex, ok ? 200 : 401, null);
                } else {
                    reply(ex, 404, error("NotFound", "No route GET " + path, 404));
                }
            }
        }
    }

    private void login(HttpExchange ex, JsonObject request) throws IOException {
        String user = request.has("UserName") ? request.get("UserName").getAsString() : "";
        String password = request.has("Password") ? request.get("Password").getAsString() : "";
        JsonObject account = (JsonObject) byField(data.getAsJsonArray("accounts"), "username", user);
        if (account == null || !account.get("password").getAsString().equalsIgnoreCase(md5(password))) {
            reply(ex, 401, error("BadCredentials", "Wrong user name or password", 401));
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        JsonObject response = new JsonObject();
        response.addProperty("status", "OK");
        response.addProperty("authorization", token);
        response.add("personnelID", account.get("personnelGuid"));
        response.add("personnelName", account.get("personnelName"));
        JsonArray departments = new JsonArray();
        for (JsonElement d : account.getAsJsonArray("departments")) {
            JsonObject department = byField(data.getAsJsonArray("departments"), "guid",
                    d.getAsJsonObject().get("guid").getAsString()).getAsJsonObject().deepCopy();
            department.add("roles", gson.toJsonTree(List.of("AlarmOp", "Performer")));
            department.add("modules", gson.toJsonTree(List.of("Alarm")));
            departments.add(department);
        }
        response.add("departments", departments);
        reply(ex, 200, response);
    }

    private JsonObject findPerson(String alarmCode, String phone) {
        for (JsonElement e : data.getAsJsonArray("persons")) {
            JsonObject person = e.getAsJsonObject();
            if ((alarmCode != null && alarmCode.equals(text(person, "alarmCode")))
                    || (phone != null && !phone.isEmpty() && phone.equals(text(person, "phoneNo")))) {
                return person;
            }
        }
        return null;
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static JsonElement byField(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (value.equals(text(e.getAsJsonObject(), field))) {
                return e;
            }
        }
        return null;
    }

    private boolean knownToken(String token) {
        return sessions.contains(token) || token.equals(text(data, "dm80Token")) || token.equals(text(data, "externalToken"));
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth == null ? "" : auth.replaceFirst("^Bearer ?", "");
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static JsonObject object(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static JsonObject alarmResponse(int status, String guid, String message) {
        JsonObject o = object("Message", message);
        o.addProperty("StatusCode", status);
        o.addProperty("AlarmGuid", guid);
        return o;
    }

    private static JsonObject error(String name, String message, int status) {
        JsonObject o = object("name", name);
        o.addProperty("message", message);
        o.addProperty("statusCode", status);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
