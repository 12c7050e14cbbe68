package se.dravavia.dm80.wlr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.stubs.TesStub;
import se.dravavia.dm80.stubs.WlrReceiverStub;
import se.dravavia.dm80.stubs.WlrReceiverStub.Frame;
import se.dravavia.dm80.TestDb;

/** One test a job: the server's own WlrClient on loopback, fed by the receiver stand-in. */
class WlrJobsTest {

    private static ServerSocket server;
    private static DbApi db;
    private static final List<Long> typeRows = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        db = new DbApi();
        // The general alarm type of each WLR type the tests send (TX75 3, TX4 165, protocol 12 110).
        for (Object[] type : new Object[][] {{8, "3"}, {7, "165"}, {12, "110"}}) {
            try (PreparedStatement stmt = db.con.prepareStatement(
                    "INSERT INTO AlarmType2Protocol (ProtocolID, AlarmTypeInProtocol, AlarmTypeID) VALUES (?, ?, 1)",
                    Statement.RETURN_GENERATED_KEYS)) {
                stmt.setObject(1, type[0]);
                stmt.setObject(2, type[1]);
                stmt.executeUpdate();
                try (ResultSet keys = stmt.getGeneratedKeys()) {
                    keys.next();
                    typeRows.add(keys.getLong(1));
                }
            }
        }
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
    static void stopServer() throws IOException, SQLException {
        server.close();
        for (long id : typeRows) {
            update("DELETE FROM AlarmType2Protocol WHERE AlarmType2ProtocolID = ?", id);
        }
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
        update("INSERT INTO AdamOutConf (Id, Type, Pos, IPaddress, Output) VALUES (?, '3', '40000', '127.0.0.9', 5)", code);
        try (WlrReceiverStub wlr = receiver()) {
            byte[] sent = WlrReceiverStub.frame(106, 1, WlrReceiverStub.tx75Payload(Integer.parseInt(code), 40000, 3, "WLR1"),
                    "127.0.0.1");
            assertArrayEquals(sent, wlr.tx75(Integer.parseInt(code), 40000, 3, "WLR1").bytes);
            assertTrue(waitForRow("SELECT 1 FROM AdamWorkQueue WHERE IPaddress = '127.0.0.9' AND Output = 5"));
            assertTrue(waitForRow("SELECT 1 FROM AlarmLog WHERE AlarmCode = ?", code));
        } finally {
            update("DELETE FROM AdamOutConf WHERE Id = ?", code);
            update("DELETE FROM AdamWorkQueue WHERE IPaddress = '127.0.0.9'");
            update("DELETE FROM AlarmLog WHERE AlarmCode = ?", code);
        }
    }

    @Test
    void tx4TrainIsJoinedIntoOneAlarm() throws Exception {
        // Parts c1, 5, 678 and tail 90 give alarm code c1 5 678 90; the type bits give 0xA5 = 165.
        String code1 = newCode(1000);
        String code = code1 + "567890";
        try (WlrReceiverStub wlr = receiver()) {
            assertEquals(5, wlr.tx4(Integer.parseInt(code1), 5, 678, 90, 0xA5, "WLR1").size());
            assertTrue(waitForRow("SELECT 1 FROM AlarmLog WHERE AlarmCode = ?", code));
        } finally {
            update("DELETE FROM AlarmLog WHERE AlarmCode = ?", code);
        }
    }

    @Test
    void protocol12AlarmIsRaised() throws Exception {
        String code = newCode(200000);
        try (WlrReceiverStub wlr = receiver()) {
            Frame reply = wlr.protocol12(Integer.parseInt(code), 1, 1, 0, "WLR1");
            assertEquals(106, reply.type);
            assertEquals(101, reply.subtype);
            assertTrue(waitForRow("SELECT 1 FROM AlarmLog WHERE AlarmCode = ?", code));
        } finally {
            update("DELETE FROM AlarmLog WHERE AlarmCode = ?", code);
        }
    }

    @Test
    void alarmFrameSplitOverTwoWritesIsRaised() throws Exception {
        String code = newCode(60000);
        byte[] frame = WlrReceiverStub.frame(106, 1, WlrReceiverStub.tx75Payload(Integer.parseInt(code), 5, 3, "WLR1"),
                "127.0.0.1");
        try (Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            socket.getOutputStream().write(frame, 0, ctHeader.HEADER_LENGHT);
            Thread.sleep(200);
            socket.getOutputStream().write(frame, ctHeader.HEADER_LENGHT, frame.length - ctHeader.HEADER_LENGHT);
            assertTrue(waitForRow("SELECT 1 FROM AlarmLog WHERE AlarmCode = ?", code));
        } finally {
            update("DELETE FROM AlarmLog WHERE AlarmCode = ?", code);
        }
    }

    @Test
    void protocol12AlarmIdWhoseBytesLookLikeAnElementKeepsItsCode() throws Exception {
        // Id 1155 is sent as the bytes 0x83 0x04, the mark of a four-byte array element.
        try (WlrReceiverStub wlr = receiver()) {
            wlr.protocol12(1155, 1, 1, 0, "WLR1");
            assertTrue(waitForRow("SELECT 1 FROM AlarmLog WHERE AlarmCode = '1155'"));
        } finally {
            update("DELETE FROM AlarmLog WHERE AlarmCode = '1155'");
        }
    }

    @Test
    void externalConnectionPostsTheAlarmToTesAfterTheTokenCheck() throws Exception {
        String code = newCode(50000);
        Path data = Files.createTempFile("tes", ".json");
        Files.writeString(data, "{\"externalToken\": \"wlr-test-token\"}");
        TesStub tes = new TesStub(0, data);
        String url = "http://127.0.0.1:" + tes.port() + "/";
        update("INSERT INTO ExternalConnection (Enable, TokenAddress, ServerAddress, Token) VALUES (1, ?, ?, 'wlr-test-token')",
                url + "token", url);
        forgetTesClient();
        TimeZone zone = TimeZone.getDefault();
        // The alarm is sent in the afternoon, in a zone where it is now 14 o'clock.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try (WlrReceiverStub wlr = receiver()) {
            wlr.tx75(Integer.parseInt(code), 5, 3, "WLR1");
            // A protocol-12 frame after it carries no position of its own.
            wlr.protocol12(Integer.parseInt(code) + 200000, 1, 1, 0, "WLR1");
            for (int i = 0; i < 50 && tes.wlrAlarms.size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, tes.wlrAlarms.size());
            tes.wlrAlarms.sort(java.util.Comparator.comparingInt(a -> a.get("protocol").getAsInt()));
            assertEquals(0, tes.wlrAlarms.get(1).get("wlrPositionInfo").getAsInt());
            JsonObject posted = tes.wlrAlarms.get(0);
            assertEquals(code, posted.get("alarmCode").getAsString());
            assertEquals(3, posted.get("alarmType").getAsInt());
            assertEquals(8, posted.get("protocol").getAsInt());
            assertEquals(5, posted.get("wlrPositionInfo").getAsInt());
            assertTrue(posted.get("time").getAsString().matches(".* 1[45]:\\d\\d:\\d\\d"), posted.toString());
        } finally {
            TimeZone.setDefault(zone);
            update("DELETE FROM ExternalConnection WHERE Token = 'wlr-test-token'");
            update("DELETE FROM AlarmLog WHERE AlarmCode IN (?, ?)", code, Integer.toString(Integer.parseInt(code) + 200000));
            forgetTesClient();
            tes.stop();
            Files.delete(data);
        }
    }

    /** The TES client is built once a program and keeps the mode it was built in. */
    private static void forgetTesClient() throws ReflectiveOperationException {
        Field instance = REST.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void update(String sql, Object... values) throws SQLException {
        TestDb.update(db.con, sql, values);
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
