package se.dravavia.dm80.wlr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.stubs.WlrReceiverStub;
import se.dravavia.dm80.stubs.WlrReceiverStub.Frame;

/** One test a job: the server's own WlrClient on loopback, fed by the receiver stand-in. */
class WlrJobsTest {

    private static ServerSocket server;
    private static DbApi db;

    @BeforeAll
    static void startServer() throws Exception {
        db = new DbApi();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    WlrClient client = new WlrClient();
                    client.setupSocketConnection(socket, 60000, socket.getInetAddress().getHostAddress(), 10000);
                    new Thread(client).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.close();
        db.shutdown();
    }

    private static WlrReceiverStub receiver() throws IOException {
        return new WlrReceiverStub("127.0.0.1", server.getLocalPort(), 10000);
    }

    private static String newCode(int from) {
        return Integer.toString(from + ThreadLocalRandom.current().nextInt(1000));
    }

    @Test
    void keepAliveFramesAreAnswered() throws IOException {
        try (WlrReceiverStub wlr = receiver()) {
            Frame alive = wlr.keepAlive(5002);
            assertEquals(100, alive.type);
            assertEquals(2, alive.subtype);
            assertArrayEquals(new byte[] {0x00, 0x00}, alive.payload);

            Frame ctlink = wlr.keepAlive(5003);
            assertEquals(100, ctlink.type);
            assertEquals(3, ctlink.subtype);
            assertArrayEquals(new byte[] {0x00, (byte) 0x84, 0x6A, 0x00, 0x01, 0x01}, ctlink.payload);
        }
    }

    @Test
    void tx75AlarmAbove32767IsRaisedWithItsRelayOutput() throws Exception {
        String code = newCode(40000);
        update("INSERT INTO AdamOutConf (Id, Type, Pos, IPaddress, Output) VALUES (?, 3, '0', '127.0.0.9', 5)", code);
        try (WlrReceiverStub wlr = receiver()) {
            byte[] sent = WlrReceiverStub.frame(106, 1, WlrReceiverStub.tx75Payload(Integer.parseInt(code), 0, 3, "WLR1"),
                    "127.0.0.1");
            Frame echo = wlr.tx75(Integer.parseInt(code), 0, 3, "WLR1");
            assertArrayEquals(sent, echo.bytes);
            assertTrue(waitForRow("SELECT 1 FROM wlrAlocation WHERE AlarmCode = ? AND protocol = 8 AND AlarmType = 3", code));
            assertTrue(waitForRow("SELECT 1 FROM AdamWorkQueue WHERE IPaddress = '127.0.0.9' AND Output = 5"));
        } finally {
            update("DELETE FROM AdamOutConf WHERE Id = ?", code);
            update("DELETE FROM AdamWorkQueue WHERE IPaddress = '127.0.0.9'");
            update("DELETE FROM wlrAlocation WHERE AlarmCode = ?", code);
        }
    }

    @Test
    void tx4TrainIsJoinedIntoOneAlarm() throws Exception {
        // Code parts 1234, 5, 678 and tail 90 give alarm code 1234567890; the type bits give 0xA5.
        try (WlrReceiverStub wlr = receiver()) {
            List<Frame> echoes = wlr.tx4(1234, 5, 678, 90, 0xA5, "WLR1");
            assertEquals(5, echoes.size());
            assertTrue(waitForRow("SELECT 1 FROM wlrAlocation WHERE AlarmCode = '1234567890' AND protocol = 7 AND AlarmType = 165"));
        } finally {
            update("DELETE FROM wlrAlocation WHERE AlarmCode = '1234567890'");
        }
    }

    @Test
    void protocol12AlarmIsRaised() throws Exception {
        String code = newCode(200000);
        try (WlrReceiverStub wlr = receiver()) {
            Frame reply = wlr.protocol12(Integer.parseInt(code), 1, 1, 0, "WLR1");
            assertEquals(106, reply.type);
            assertEquals(101, reply.subtype);
            // trigger type 1, event 1, battery 0
            assertTrue(waitForRow("SELECT 1 FROM wlrAlocation WHERE AlarmCode = ? AND protocol = 12 AND AlarmType = 110", code));
        } finally {
            update("DELETE FROM wlrAlocation WHERE AlarmCode = ?", code);
        }
    }

    private static void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement stmt = db.con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    private static boolean waitForRow(String sql, Object... values) throws Exception {
        for (int i = 0; i < 50; i++) {
            try (PreparedStatement stmt = db.con.prepareStatement(sql)) {
                for (int j = 0; j < values.length; j++) {
                    stmt.setObject(j + 1, values[j]);
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
