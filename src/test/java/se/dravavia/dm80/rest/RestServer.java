package se.dravavia.dm80.rest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.dropwizard.setup.Environment;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import se.dravavia.dm80.TestDb;
import se.dravavia.dm80.rest.config.AppConfiguration;
import se.dravavia.dm80.stubs.PushStub;
import se.dravavia.dm80.stubs.TesStub;

/**
 * The REST application as Dropwizard runs it, started once per test JVM on a free port, with the TES
 * stand-in in the same process and a Firebase service account made from a fresh RSA key.
 */
final class RestServer {

    static final String DB_URL = env("DM80_DB_URL", "jdbc:mariadb://localhost:3306/stt");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String base;
    static TesStub tes;
    static PushStub push;
    static KeyPair firebaseKey;

    private RestServer() {
    }

    static synchronized String start() throws Exception {
        if (base != null) {
            return base;
        }
        settings();
        // The stand-in's people, the first one with a personal number for the SSN login.
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/tes-data.json"))).getAsJsonObject();
        data.getAsJsonArray("persons").get(0).getAsJsonObject().addProperty("ssn", "19400101-1234");
        data.addProperty("dm80Token", value("SELECT Value FROM SystemParameter WHERE Id = 77"));
        Path dataFile = Files.createTempFile("tes-data", ".json");
        Files.writeString(dataFile, data.toString());
        tes = new TesStub(0, dataFile);
        push = new PushStub(0);
        push.start();
        System.setProperty("DM80_PUSH_URL", "http://127.0.0.1:" + push.getPort() + "/fcm/send");
        sql("REPLACE INTO SystemParameter (Id, Value, Description) VALUES (75, ?, 'TesUrl')", "http://127.0.0.1:" + tes.port() + "/");
        sql("DELETE FROM HealthCheckTes");
        sql("INSERT INTO HealthCheckTes (healthy, Updated) VALUES (1, NOW())");

        Path yaml = Files.createTempFile("rest", ".yml");
        Files.writeString(yaml, String.join("\n",
                "server:",
                "  applicationConnectors: [{type: http, bindHost: 127.0.0.1, port: 0}]",
                "  adminConnectors: [{type: http, bindHost: 127.0.0.1, port: 0}]",
                "database:",
                "  driverClass: org.mariadb.jdbc.Driver",
                "  url: " + DB_URL,
                "  user: " + env("DM80_DB_USER", "sttdbuser"),
                "  password: " + env("DM80_DB_PASSWORD", "sttdbpass"),
                "sundial:",
                "  start-scheduler-on-load: \"false\"",
                "  annotated-jobs-package-name: se.dravavia.dm80.rest.jobs",
                "tes: {}",
                "logging: {level: WARN}", ""));
        Server[] server = new Server[1];
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", firebaseHome().toString());
        new RestApplication() {
            @Override
            public void run(AppConfiguration configuration, Environment environment) throws Exception {
                environment.lifecycle().addServerLifecycleListener(s -> server[0] = s);
                super.run(configuration, environment);
            }

            @Override
            protected void onFatalError(Throwable t) {
                throw new IllegalStateException(t);
            }
        }.run("server", yaml.toString());
        System.setProperty("user.home", userHome);
        base = "http://127.0.0.1:" + ((ServerConnector) server[0].getConnectors()[0]).getLocalPort() + "/";
        return base;
    }

    /**
     * A service account whose key is made here, put where the SDK's application-default lookup finds
     * it (the user's gcloud folder), so FireBaseAuthenticator signs custom tokens locally.
     */
    private static Path firebaseHome() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        firebaseKey = generator.generateKeyPair();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(firebaseKey.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        JsonObject account = new JsonObject();
        account.addProperty("type", "service_account");
        account.addProperty("project_id", "dm80-test");
        account.addProperty("private_key_id", "test");
        account.addProperty("private_key", pem);
        account.addProperty("client_email", "dm80-test@dm80-test.iam.gserviceaccount.com");
        account.addProperty("client_id", "1");
        account.addProperty("token_uri", "http://127.0.0.1:9/token");
        Path home = Files.createTempDirectory("firebase");
        Path file = home.resolve(".config/gcloud/application_default_credentials.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, account.toString());
        return home;
    }

    /**
     * The key of the at-rest cipher unless the environment gives one: a test key, the same in every
     * run, so rows that earlier runs left in the database can still be read.
     */
    static void settings() {
        if (System.getenv("DM80_DATA_KEY") == null && System.getProperty("DM80_DATA_KEY") == null) {
            System.setProperty("DM80_DATA_KEY", Base64.getEncoder().encodeToString("dm80-rest-test-data-key-32-bytes".getBytes(StandardCharsets.US_ASCII)));
        }
    }

    static HttpResponse<String> call(String method, String path, String token, String department, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(start() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (department != null) {
            request.header("department", department);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static Connection db() throws SQLException {
        return DriverManager.getConnection(DB_URL, env("DM80_DB_USER", "sttdbuser"), env("DM80_DB_PASSWORD", "sttdbpass"));
    }

    static int sql(String statement, Object... params) throws SQLException {
        try (Connection connection = db()) {
            return TestDb.update(connection, statement, params);
        }
    }

    static String value(String query, Object... params) throws SQLException {
        try (Connection connection = db()) {
            return TestDb.value(connection, query, params);
        }
    }

    private static String env(String name, String def) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? def : value;
    }
}
