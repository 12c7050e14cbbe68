/*
 * Stand-in for the SMP web service (service management platform) that the IPACS server sends
 * device heartbeats (PING) and alarm polls to. It takes POST /API/Alarm.ashx and /API/Blob.ashx
 * on this machine's loopback, prints each body, keeps it in memory and answers
 * {"ok":true,"data":{"heartbeatInterval":<minutes>}} (Blob.ashx: {"ok":true,"data":{}}).
 * GET /requests returns the bodies received so far, one per line.
 *
 * Start: SmpStub [port] [heartbeatIntervalMinutes]   (default 8096 and 60)
 * The server reaches it through the SmpConf rows URLProduction (and URLStage) =
 * http://127.0.0.1:8096
 */
package se.dravavia.dm80.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SmpStub {

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private final int heartbeatInterval;

    /** Port 0 picks a free port; see getPort(). */
    public SmpStub(int port, int heartbeatInterval) throws IOException {
        this.heartbeatInterval = heartbeatInterval;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/API/Alarm.ashx", ex -> answer(ex, "{\"ok\":true,\"data\":{\"heartbeatInterval\":" + this.heartbeatInterval + "}}"));
        server.createContext("/API/Blob.ashx", ex -> answer(ex, "{\"ok\":true,\"data\":{}}"));
        server.createContext("/requests", this::requests);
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

    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void answer(HttpExchange ex, String reply) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = ex.getRequestURI() + " " + body;
        synchronized (this) {
            received.add(line);
        }
        System.out.println("SmpStub: " + line);
        send(ex, reply);
    }

    private void requests(HttpExchange ex) throws IOException {
        send(ex, String.join("\n", getReceived()));
    }

    private static void send(HttpExchange ex, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        int interval = args.length > 1 ? Integer.parseInt(args[1]) : 60;
        SmpStub stub = new SmpStub(port, interval);
        stub.start();
        System.out.println("SmpStub listening on 127.0.0.1:" + stub.getPort());
    }
}
