/*
 * Runs PncIpAlarmHandler against a fake PNC server thread on a loopback socket. The thread reads
 * each alarm up to its closing tag, then answers with ACK, optionally split across two writes,
 * followed by CLEAR, and closes the connection. The tests join that thread at the end so it
 * finishes before the socket is closed. One further test only parses a control message.
 */
package se.dravavia.dm80.callmanager.pncip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.callmanager.pncip.messages.ControlMessage;
import se.dravavia.dm80.callmanager.pncip.types.MessageProtocol;
import se.dravavia.dm80.common.logger.SttLogger;

/** Alarms sent to a PNC IP+ server played here: it acknowledges each alarm and then clears the call. */
class PncIpAlarmHandlerTest {

    /**
     * Both messages end in CRLF; the second write carries the rest of ACK and all of CLEAR
     * together, so the handler must pull two messages out of one read.
     */
    private static final String ACK = "<?xml version=\"1.0\"?><message><version>1.0.0</version><function>ack</function><serverid>1</serverid><tag>0</tag><response>ok</response></message>\r\n";
    private static final String CLEAR = "<?xml version=\"1.0\"?><message><version>1.0.0</version><function>control</function><subfunction>clear</subfunction><serverid>1</serverid><tag>0</tag><session>0</session></message>\r\n";

    @Test
    void anAcknowledgeThatArrivesInTwoPartsIsRead() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of one; handler() reads that
        // port back.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread pnc = serve(server, 1, true);
            PncIpAlarmHandler handler = handler(server);

            assertTrue(handler.sendAlarm("127.0.0.1", "1234", "01", "02", "10", "0", "0"));
            // Waits for the server thread to finish its answers before the server socket is
            // closed.
            pnc.join();
        }
    }

    @Test
    void theAlarmAfterTheServerHasClosedTheConnectionGoesOutOnANewOne() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread pnc = serve(server, 2, false);
            PncIpAlarmHandler handler = handler(server);

            assertTrue(handler.sendAlarm("127.0.0.1", "1234", "01", "02", "10", "0", "0"));
            Thread.sleep(1500); // the server closes the connection 200 ms after clearing the call
            // This alarm can only be answered by the second accept() in serve, so it must arrive
            // on a new connection.
            assertTrue(handler.sendAlarm("127.0.0.1", "1235", "01", "02", "10", "0", "0"));
            pnc.join();
        }
    }

    @Test
    void aControlMessageKeepsItsParameter() throws Exception {
        // Inserts a parameter element before session in CLEAR.
        ControlMessage message = (ControlMessage) XmlMessage.parseXml(CLEAR.replace("<session>", "<parameter>all</parameter><session>").getBytes(StandardCharsets.UTF_8));

        assertEquals("all", message.getParameter());
    }

    private static PncIpAlarmHandler handler(ServerSocket server) {
        return new PncIpAlarmHandler(SttLogger.getLogger(PncIpAlarmHandlerTest.class), MessageProtocol.SCAIP, "1", "1", "100", server.getLocalPort());
    }

    /** Answers each of the alarms, one connection each; split sends the acknowledge in two writes. */
    private static Thread serve(ServerSocket server, int alarms, boolean split) {
        Thread thread = new Thread(() -> {
            for (int i = 0; i < alarms; i++) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                    StringBuilder alarm = new StringBuilder();
                    // Reads one byte at a time until the alarm's closing tag has been seen.
                    while (alarm.indexOf("</message>") < 0) {
                        alarm.append((char) in.read());
                    }
                    // With split, the first write is the first half of ACK; without it, half
                    // equals ACK.length(), so substring(half) is "" and the second write is just
                    // CLEAR.
                    int half = split ? ACK.length() / 2 : ACK.length();
                    out.write(ACK.substring(0, half).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(200);
                    out.write((ACK.substring(half) + CLEAR).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // This pause comes before try-with-resources closes the socket, which is the
                    // 200 ms the second test waits out.
                    Thread.sleep(200);
                } catch (Exception e) {
                    // Any failure, including accept on a closed server socket, ends the thread
                    // quietly.
                    return;
                }
            }
        });
        thread.start();
        return thread;
    }
}
