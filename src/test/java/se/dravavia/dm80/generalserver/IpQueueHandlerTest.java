/*
 * Logs a simulated COM-IP on to IP channel 97 through an IpClient on a loopback socket. It then
 * queues a message addressed to that channel and runs one IpQueueHandler dispatch over the list
 * holding the client. The COM-IP must receive the message with MessageID 97001. On the line, each
 * message is STX (2), then the Base64 text of the encrypted UTF-8 bytes, then ETX (3). The write
 * and readFrame helpers implement this framing and are also used by GprsClientTest.
 */
package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.utility.Base64;

/**
 * A message the router queued for an IP channel reaches the COM-IP that is logged on to that
 * channel, through the IP queue handler and the channel's IpClient.
 */
class IpQueueHandlerTest {

    /**
     * Used for the IpChannels row, the login and the TO_DATA of the queued message.
     */
    private static final int CHANNEL = 97;

    @Test
    void queuedMessageReachesLoggedOnChannel() throws Exception {
        System.setProperty(SttCipher.KEY_SETTING, java.util.Base64.getEncoder().encodeToString(new byte[16]));
        SttCipher cipher = new SttCipher();
        List<IpClient> clients = new LinkedList<>();
        try (DbApi db = new DbApi();
             ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket comIp = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            comIp.setSoTimeout(10000);
            // Removes any earlier row for the channel so the insert starts from a known state.
            update(db, "DELETE FROM IpChannels WHERE ChannelNumber = ?", CHANNEL);
            // Authority level 2 and password 'pw' match the LoginRequest sent below.
            update(db, "INSERT INTO IpChannels (ChannelNumber, AuthorityLevel, Password) VALUES (?, 2, 'pw')", CHANNEL);
            IpClient client = new IpClient(server.accept(), "127.0.0.1");
            new Thread(client).start();
            // IpQueueHandler receives this list, so only clients in it can be reached by dispatch.
            clients.add(client);

            write(comIp.getOutputStream(), cipher, "<?xml version=\"1.0\"?><Request><MessageID>1</MessageID><Data><LoginRequest>"
                    + "<Password>pw</Password><AuthorityLevel>2</AuthorityLevel><ChannelNumber>" + CHANNEL + "</ChannelNumber>"
                    + "<KeepAliveInterval>30</KeepAliveInterval></LoginRequest></Data></Request>");
            assertTrue(read(comIp.getInputStream(), cipher).contains("Accepted"));
            // Waits at most 50 × 100 ms = 5 s for readyToSend after login, then goes on anyway; if
            // the client never became ready, the later read fails on the 10 s timeout.
            for (int i = 0; i < 50 && !client.readyToSend(); i++) {
                Thread.sleep(100);
            }

            // Clears any message with this id left by an earlier run before adding it again.
            db.removeMessageFromIpHandlerQueue("97001");
            // The header's TO_DATA and the destination argument both name channel 97.
            db.ipQueueHandlerAddOutgoingMessage(2, "97001", 1, "((TO_TYPE=IP;TO_DATA=" + CHANNEL + ";FROM_TYPE=Callmanager;FROM_DATA=7;))"
                    + "<?xml version=\"1.0\"?><Post><MessageID>97001</MessageID><Data><Text>hello</Text></Data></Post>",
                    "IP", String.valueOf(CHANNEL), false, 0, 5);
            // A single dispatch call rather than a running thread, so the test decides when the
            // queue is read.
            new IpQueueHandler(clients).dispatch();

            assertTrue(read(comIp.getInputStream(), cipher).contains("<MessageID>97001</MessageID>"));
            client.shutdownClient();
            db.removeMessageFromIpHandlerQueue("97001");
            update(db, "DELETE FROM IpChannels WHERE ChannelNumber = ?", CHANNEL);
        }
    }

    /**
     * Runs one update statement whose only parameter is the channel number.
     */
    private static void update(DbApi db, String sql, int channel) throws Exception {
        try (PreparedStatement st = db.testConAndPrepareStatement(sql)) {
            st.setInt(1, channel);
            st.executeUpdate();
        }
    }

    /**
     * Writes one frame: STX, the Base64 of the encrypted UTF-8 bytes sent as ASCII, then ETX. The
     * flush pushes it onto the socket at once.
     */
    static void write(OutputStream out, SttCipher cipher, String xml) throws Exception {
        out.write(2);
        out.write(Base64.encodeBytes(cipher.EncryptMessage(xml.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII));
        out.write(3);
        out.flush();
    }

    private static String read(InputStream in, SttCipher cipher) throws Exception {
        return new String(readFrame(in, cipher), StandardCharsets.UTF_8);
    }

    /** One framed message, decrypted; empty when the line closed first. */
    static byte[] readFrame(InputStream in, SttCipher cipher) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Reads until ETX. A 2 is dropped wherever it appears, so the buffer holds only the Base64
        // text between STX and ETX, which is then decoded and decrypted. An end of stream (-1)
        // before ETX returns an empty array.
        for (int b = in.read(); b != 3; b = in.read()) {
            if (b == -1) {
                return new byte[0];
            }
            if (b != 2) {
                frame.write(b);
            }
        }
        return cipher.DecryptMessage(Base64.decode(frame.toString(StandardCharsets.US_ASCII)));
    }
}
