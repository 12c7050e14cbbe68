package se.dravavia.dm80.generalserver.espa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The ESPA client against a panel: it retries a failed connect, answers polls and checks telegrams. */
class EspaClientTest {

    /** SOH '1' STX '1' US code RS '2' US text ETX BCC, BCC = XOR of the bytes after SOH up to ETX. */
    static byte[] telegram(String code, String text, boolean badChecksum) {
        byte[] body = ("1\u00021\u001f" + code + "\u001e2\u001f" + text + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[body.length + 2];
        out[0] = 0x01;
        byte bcc = 0;
        for (int i = 0; i < body.length; i++) {
            out[i + 1] = body[i];
            bcc ^= body[i];
        }
        out[out.length - 1] = (byte) (badChecksum ? bcc ^ 0x7f : bcc);
        return out;
    }

    static int exchange(Socket panel, byte[] data) throws Exception {
        OutputStream out = panel.getOutputStream();
        InputStream in = panel.getInputStream();
        out.write(data);
        out.flush();
        int reply = in.read();
        Thread.sleep(300);
        return reply;
    }

    @Test
    void retriesConnectAndAnswersPollsAndTelegrams() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Thread client = new Thread(new EspaClient("127.0.0.1", port));
        client.setDaemon(true);
        client.start();
        Thread.sleep(1000); // the first connect fails: nothing listens yet

        try (ServerSocket listener = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(15000);
            try (Socket panel = listener.accept()) {
                panel.setSoTimeout(5000);
                assertEquals(0x06, exchange(panel, new byte[] {0x31, 0x05, 0x32, 0x05}));
                assertEquals(0x04, exchange(panel, new byte[] {0x04, 0x32, 0x05}));
                assertEquals(0x15, exchange(panel, telegram("1234", "Brand plan 2", true)));
                assertEquals(0x06, exchange(panel, telegram("1234", "Brand plan 2", false)));
            }
        }
    }
}
