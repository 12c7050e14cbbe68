/*
 * Stand-in for the FCM push service (legacy HTTP API) that the DM80 programs push to the staff
 * phones through. It takes POST /fcm/send on this machine's loopback, prints each body, keeps it
 * in memory and answers like FCM: {"success":1,"failure":0,...}. GET /pushes returns the bodies
 * received so far as a JSON array, so runs and tests can see what was pushed.
 *
 * Start: PushStub [port]   (default 8094)
 * The programs reach it through the setting DM80_PUSH_URL = http://localhost:8094/fcm/send
 */
package se.dravavia.dm80.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PushStub {

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private long messageCounter = 0;

    /** Port 0 picks a free port; see getPort(). */
    public PushStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fcm/send", this::send);
        server.createContext("/pushes", this::pushes);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The bodies received so far, oldest first. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void send(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long id;
        synchronized (this) {
            received.add(body);
            id = ++messageCounter;
        }
        System.out.println("push: " + body);
        answer(exchange, 200, "{\"multicast_id\":" + id + ",\"success\":1,\"failure\":0,\"canonical_ids\":0,"
                + "\"results\":[{\"message_id\":\"0:" + id + "\"}]}");
    }

    private void pushes(HttpExchange exchange) throws IOException {
        JsonArray array = new JsonArray();
        for (String body : getReceived()) {
            array.add(JsonParser.parseString(body));
        }
        answer(exchange, 200, array.toString());
    }

    private void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8094;
        PushStub stub = new PushStub(port);
        stub.start();
        System.out.println("PushStub listening on port " + stub.getPort());
    }
}
