/*
 * Stand-in for the MMP, the monitoring server that receives the status reports of the system
 * watch (Mmp.sendStatusToMMP) on TCP port 5228. On each connection it loops readUTF until the
 * sender closes, joins the pieces, cuts the STX ... ETX frames out, Base64-decodes each and
 * decrypts it with SttCipher (key setting DM80_STT_CIPHER_KEY, the same as the sender's). Each
 * report is printed as XML and kept; nothing is sent back.
 *
 * Start: MmpListenerStub [port]    (default 5228, bound to 127.0.0.1)
 */
package se.dravavia.dm80.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.utility.Base64;

public class MmpListenerStub implements Closeable {

    public static final int DEFAULT_PORT = 5228;
    private static final char STX = 0x2;
    private static final char ETX = 0x3;

    private final ServerSocket server;
    private final SttCipher cipher = new SttCipher();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /** Number of readUTF frames of every connection, in order. */
    private final List<Integer> framesPerConnection = new CopyOnWriteArrayList<>();

    public MmpListenerStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "mmp-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The decrypted reports received so far. */
    public List<String> getReports() {
        return reports;
    }

    public List<Integer> getFramesPerConnection() {
        return framesPerConnection;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
                StringBuilder received = new StringBuilder();
                int frames = 0;
                try {
                    while (true) {
                        received.append(in.readUTF());
                        frames++;
                    }
                } catch (EOFException end) {
                    // the sender closed the connection
                }
                framesPerConnection.add(frames);
                System.out.println("MMP: connection from " + socket.getRemoteSocketAddress() + ", " + frames + " readUTF frame(s), "
                        + received.length() + " chars");
                handle(received.toString());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("MMP: connection failed: " + e);
                }
            }
        }
    }

    private void handle(String received) {
        int start = received.indexOf(STX);
        while (start >= 0) {
            int end = received.indexOf(ETX, start + 1);
            if (end < 0) {
                System.out.println("MMP: frame without ETX dropped");
                return;
            }
            String body = received.substring(start + 1, end);
            try {
                String xml = new String(cipher.DecryptMessage(Base64.decode(body)), StandardCharsets.UTF_8);
                reports.add(xml);
                System.out.println("MMP: report " + reports.size() + ":\n" + xml);
            } catch (Exception e) {
                System.out.println("MMP: frame could not be decoded: " + e);
            }
            start = received.indexOf(STX, end + 1);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        MmpListenerStub stub = new MmpListenerStub(port);
        System.out.println("MMP stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
