/*
 * Stand-in for the operator centre that the call manager forwards alarms to in an MCU step
 * (ActionMCU): an MCU taking TT21 XML in frames (4-byte little-endian length, 4-byte
 * little-endian encryption method, payload; method 1 = plain), or a PNC IP+ server taking plain
 * XML. It listens on this machine's loopback, keeps each alarm it gets, acknowledges it and, a
 * moment later, clears the call, as an operator who has handled the alarm would.
 *
 * Start: PncServerStub mcu|pncip [port]   (default 6589, the port the call manager connects to)
 * The call manager reaches it through the MCU action's IP number 127.0.0.1; the setting
 * PNC_PROTOCOL chooses MCU (0) or PNC IP+ (1).
 */
package se.dravavia.dm80.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PncServerStub {

    private final boolean mcu;
    private final ServerSocket server;
    private final List<String> received = new ArrayList<>();

    /** Port 0 picks a free port; see getPort(). */
    public PncServerStub(boolean mcu, int port) throws IOException {
        this.mcu = mcu;
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        boolean mcu = args.length == 0 || !args[0].equalsIgnoreCase("pncip");
        PncServerStub stub = new PncServerStub(mcu, args.length > 1 ? Integer.parseInt(args[1]) : 6589);
        System.out.println((mcu ? "MCU" : "PNC IP+") + " stand-in on port " + stub.getPort());
        stub.run();
    }

    public void start() {
        Thread thread = new Thread(this::run, "PncServerStub");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The alarm messages received so far, oldest first. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            while (true) {
                String message = mcu ? readFrame(in) : readXml(in);
                if (message == null) {
                    return;
                }
                System.out.println("PncServerStub got: " + message);
                synchronized (this) {
                    received.add(message);
                }
                if (mcu) {
                    writeFrame(out, "<message><ack>ok</ack></message>");
                    Thread.sleep(300);
                    writeFrame(out, "<message><command>clearcall</command></message>");
                } else {
                    String serverId = field(message, "serverid");
                    String tag = field(message, "tag").isEmpty() ? "0" : field(message, "tag");
                    String session = field(message, "session").isEmpty() ? "0" : field(message, "session");
                    out.write(("<message><version>1.0.0</version><function>ack</function><serverid>" + serverId + "</serverid><tag>" + tag
                            + "</tag><response>ok</response></message>").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(300);
                    out.write(("<message><version>1.0.0</version><function>control</function><subfunction>clear</subfunction><serverid>" + serverId
                            + "</serverid><tag>" + tag + "</tag><session>" + session + "</session></message>").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the caller closed the connection
        }
    }

    private static String readFrame(InputStream in) throws IOException {
        byte[] header = in.readNBytes(8);
        if (header.length < 8) {
            return null;
        }
        int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16 | (header[3] & 0xFF) << 24;
        return new String(in.readNBytes(length), StandardCharsets.UTF_8).trim();
    }

    private static void writeFrame(OutputStream out, String xml) throws IOException {
        byte[] payload = xml.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[payload.length + 8];
        frame[0] = (byte) payload.length;
        frame[1] = (byte) (payload.length >>> 8);
        frame[4] = 1;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        out.write(frame);
        out.flush();
    }

    /** One unframed XML message, up to its closing message tag. */
    private static String readXml(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            text.append((char) c);
            if (text.indexOf("</message>") >= 0) {
                return text.toString().trim();
            }
        }
        return null;
    }

    private static String field(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
