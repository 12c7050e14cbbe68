/*
 * Logs a simulated phone on to a GprsClient over a loopback socket pair. The test inserts an
 * Actions row holding the trigger username, password and phone number, sets system parameter 37 to
 * 'false', and runs the client on its own thread. The phone sends an encrypted, framed
 * MELoginRequest with a two-part application version, "4.1". The decrypted and gunzipped answer
 * must contain "Accepted". Framing and encryption helpers come from IpQueueHandlerTest. The client
 * is shut down, parameter 37 gets its saved value back and the test row is deleted in finally,
 * even after a failed assertion.
 */
package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.TestDb;
import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.database.DbApi;

/** A phone logs on to its GprsClient with the credentials of its pocket trigger action. */
class GprsClientTest {

    @Test
    void loginWithTwoPartApplicationVersionIsAccepted() throws Exception {
        // Set before the SttCipher used on the phone side is built.
        System.setProperty(SttCipher.KEY_SETTING, java.util.Base64.getEncoder().encodeToString(new byte[16]));
        SttCipher cipher = new SttCipher();
        // Backlog 1 on loopback; the phone's connection waits in the backlog until server.accept
        // takes it.
        try (DbApi db = new DbApi();
             ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // A 10 second read timeout makes a missing answer fail the test instead of hanging it.
            phone.setSoTimeout(10000);
            // Saved here so the finally block can restore it.
            String useTesForLogin = db.SystemParameter("37");
            // Removes any row left by an earlier failed run before inserting a fresh one.
            TestDb.update(db.con, "DELETE FROM Actions WHERE TriggerUsername = 'gprstest'");
            TestDb.update(db.con, "INSERT INTO Actions (ActionName, ActionTypeID, TriggerTelephoneNumber, TriggerUsername, TriggerPassword) "
                    + "VALUES ('GprsTest', 11, '0709876543', 'gprstest', 'pw')");
            TestDb.update(db.con, "UPDATE SystemParameter SET Value = 'false' WHERE Id = 37");
            GprsClient client = new GprsClient();
            try {
                client.setupSocketConnection(server.accept());
                new Thread(client).start();

                IpQueueHandlerTest.write(phone.getOutputStream(), cipher, "<?xml version=\"1.0\"?><Request><MessageID>1</MessageID>"
                        + "<DateTime>2024-01-01 12:00:00</DateTime><Data><MELoginRequest><Username>gprstest</Username>"
                        + "<Password>pw</Password><ProtocolVersion>" + GprsClient.PROTOCOL_VERSION + "</ProtocolVersion>"
                        + "<MENumber>0709876543</MENumber><ApplicationVersion>4.1</ApplicationVersion></MELoginRequest></Data></Request>");
                String answer = read(phone.getInputStream(), cipher);
                assertTrue(answer.contains("Accepted"), answer);
            } finally {
                client.shutdownClient();
                TestDb.update(db.con, "UPDATE SystemParameter SET Value = ? WHERE Id = 37", useTesForLogin);
                TestDb.update(db.con, "DELETE FROM Actions WHERE TriggerUsername = 'gprstest'");
            }
        }
    }

    /** One framed answer, decrypted and unzipped; "" when the client closed the line first. */
    private static String read(InputStream in, SttCipher cipher) throws Exception {
        byte[] zipped = IpQueueHandlerTest.readFrame(in, cipher);
        // An empty frame means the stream ended before ETX; returning "" makes the assertion fail
        // with that answer instead of a GZIP error.
        if (zipped.length == 0) {
            return "";
        }
        // After decryption the answer is gzip data, which is unpacked as UTF-8.
        try (GZIPInputStream unzip = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(unzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
