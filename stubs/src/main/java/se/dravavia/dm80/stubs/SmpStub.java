/*
 * Stand-in for the SMP web service (service management platform) that the IPACS server sends
 * device heartbeats (PING) and alarm polls to. It takes POST /API/Alarm.ashx and /API/Blob.ashx
 * on this machine's loopback, prints each body, keeps it in memory and answers
 * {"ok":true,"data":{"heartbeatInterval":<minutes>}}, with "sendBlobs":[<types>] when blob types
 * are given (0 log, 1 firmware, 2 settings). Blob.ashx answers a HashStatus with the status
 * "registered" for a hash it holds and "missing" for any other, keeps the hash of each AddBlob
 * and answers {"ok":true,"data":{}}. GET /requests returns the bodies received so far, one per
 * line.
 *
 * Start: SmpStub [port] [heartbeatIntervalMinutes] [blobTypes, such as 0,1,2]   (default 8096, 60
 * and none)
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SmpStub {

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private final Set<String> blobHashes = new HashSet<>();
    private final int heartbeatInterval;

    /** Port 0 picks a free port; see getPort(). */
    public SmpStub(int port, int heartbeatInterval) throws IOException {
        this(port, heartbeatInterval, "");
    }

    public SmpStub(int port, int heartbeatInterval, String blobTypes) throws IOException {
        this.heartbeatInterval = heartbeatInterval;
        String sendBlobs = blobTypes.isEmpty() ? "" : ",\"sendBlobs\":[" + blobTypes + "]";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/API/Alarm.ashx", ex -> {
            read(ex);
            send(ex, "{\"ok\":true,\"data\":{\"heartbeatInterval\":" + this.heartbeatInterval + sendBlobs + "}}");
        });
        server.createContext("/API/Blob.ashx", ex -> send(ex, blobReply(new JSONObject(read(ex)))));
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

    /** Reads, prints and keeps the request body. */
    private String read(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = ex.getRequestURI() + " " + body;
        synchronized (this) {
            received.add(line);
        }
        System.out.println("SmpStub: " + line);
        return body;
    }

    private synchronized String blobReply(JSONObject request) {
        String hash = request.optString("blobHash");
        if ("HashStatus".equals(request.optString("command"))) {
            return "{\"ok\":true,\"data\":{\"status\":\"" + (blobHashes.contains(hash) ? "registered" : "missing") + "\"}}";
        }
        if ("AddBlob".equals(request.optString("command"))) {
            blobHashes.add(hash);
            System.out.println("SmpStub: blob type " + request.optInt("blobTypeId") + " of " + request.optString("serialNumber")
                    + ", " + request.optString("blobData").length() / 2 + " bytes");
        }
        return "{\"ok\":true,\"data\":{}}";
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
        SmpStub stub = new SmpStub(port, interval, args.length > 2 ? args[2] : "");
        stub.start();
        System.out.println("SmpStub listening on 127.0.0.1:" + stub.getPort());
    }
}
