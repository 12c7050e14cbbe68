package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.TestDb;
import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.utility.Base64;

/** A phone logs on to its GprsClient with the credentials of its pocket trigger action. */
class GprsClientTest {

    @Test
    void loginWithTwoPartApplicationVersionIsAccepted() throws Exception {
        System.setProperty(SttCipher.KEY_SETTING, java.util.Base64.getEncoder().encodeToString(new byte[16]));
        SttCipher cipher = new SttCipher();
        try (DbApi db = new DbApi();
             ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            phone.setSoTimeout(10000);
            String useTesForLogin = db.SystemParameter("37");
            TestDb.update(db.con, "DELETE FROM Actions WHERE TriggerUsername = 'gprstest'");
            TestDb.update(db.con, "INSERT INTO Actions (ActionName, ActionTypeID, TriggerTelephoneNumber, TriggerUsername, TriggerPassword) "
                    + "VALUES ('GprsTest', 11, '0709876543', 'gprstest', 'pw')");
            TestDb.update(db.con, "UPDATE SystemParameter SET Value = 'false' WHERE Id = 37");
            GprsClient client = new GprsClient();
            try {
                client.setupSocketConnection(server.accept());
                new Thread(client).start();

                write(phone.getOutputStream(), cipher, "<?xml version=\"1.0\"?><Request><MessageID>1</MessageID>"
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

    private static void write(OutputStream out, SttCipher cipher, String xml) throws Exception {
        out.write(2);
        out.write(Base64.encodeBytes(cipher.EncryptMessage(xml.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII));
        out.write(3);
        out.flush();
    }

    /** One framed answer, decrypted and unzipped; "" when the client closed the line first. */
    private static String read(InputStream in, SttCipher cipher) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b = in.read(); b != 3; b = in.read()) {
            if (b == -1) {
                return "";
            }
            if (b != 2) {
                frame.write(b);
            }
        }
        byte[] zipped = cipher.DecryptMessage(Base64.decode(frame.toString(StandardCharsets.US_ASCII)));
        try (GZIPInputStream unzip = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(unzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
