/*
 * Stand-in for the clients of the general server's IP and GPRS listeners: TES's COM-IP link
 * (port IPCONNECTIONLISTENER_IPPORT, default 4545) and the old GPRS phone app (port
 * GPRSLISTENER_IPTRAFFIC_PORT, default 10000). It frames each XML message as
 * STX + Base64(SttCipher(xml)) + ETX, logs in, sends keep-alives and the posts it is given, and
 * prints every message it receives (GPRS replies are gunzipped after decryption).
 *
 * Start: ComIpClientStub ip   HOST PORT CHANNEL AUTHLEVEL PASSWORD [SECONDS] [message ...]
 *        ComIpClientStub gprs HOST PORT USERNAME PASSWORD MENUMBER [SECONDS] [message ...]
 * After the login it sends each message (XML; $ID becomes a new MessageID, $NOW the time; the word
 * keepalive sends a KeepAlive request), then keeps the session for SECONDS (default 10), sending a
 * KeepAlive request every 3 seconds.
 */
package se.dravavia.dm80.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.utility.Base64;

public class ComIpClientStub {

    private final SttCipher cipher = new SttCipher();
    private final boolean gprs;
    private final OutputStream out;
    private int messageId = 100;

    ComIpClientStub(Socket socket, boolean gprs) throws Exception {
        this.gprs = gprs;
        this.out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> read(in));
        reader.setDaemon(true);
        reader.start();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    synchronized void send(String xml) throws Exception {
        xml = xml.replace("$ID", id()).replace("$NOW", now());
        byte[] encrypted = cipher.EncryptMessage(xml.getBytes(StandardCharsets.UTF_8));
        out.write(2);
        out.write(Base64.encodeBytes(encrypted).getBytes(StandardCharsets.US_ASCII));
        out.write(3);
        out.flush();
        System.out.println("sent: " + xml);
    }

    String id() {
        return String.valueOf(++messageId);
    }

    private void read(InputStream in) {
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == 2) {
                    frame.reset();
                } else if (b == 3) {
                    byte[] data = cipher.DecryptMessage(Base64.decode(frame.toString(StandardCharsets.US_ASCII)));
                    if (gprs) {
                        data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
                    }
                    System.out.println("received: " + new String(data, StandardCharsets.UTF_8));
                } else {
                    frame.write(b);
                }
            }
            System.out.println("connection closed by the server");
        } catch (Exception e) {
            System.out.println("reader ended: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        boolean gprs = args[0].equals("gprs");
        int seconds = args.length > 6 ? Integer.parseInt(args[6]) : 10;
        try (Socket socket = new Socket(args[1], Integer.parseInt(args[2]))) {
            ComIpClientStub client = new ComIpClientStub(socket, gprs);
            String head = "<?xml version=\"1.0\"?>";
            if (gprs) {
                client.send(head + "<Request><MessageID>" + client.id() + "</MessageID><DateTime>" + now()
                        + "</DateTime><Data><MELoginRequest><Username>" + args[3] + "</Username><Password>" + args[4]
                        + "</Password><ProtocolVersion>2</ProtocolVersion><MENumber>" + args[5]
                        + "</MENumber><ApplicationVersion>4.2.6</ApplicationVersion></MELoginRequest></Data></Request>");
            } else {
                client.send(head + "<Request><MessageID>" + client.id() + "</MessageID><DateTime>" + now()
                        + "</DateTime><Data><LoginRequest><Password>" + args[5] + "</Password><AuthorityLevel>" + args[4]
                        + "</AuthorityLevel><ChannelNumber>" + args[3] + "</ChannelNumber><Version>1</Version>"
                        + "<KeepAliveInterval>30</KeepAliveInterval><Description>COM-IP stand-in</Description>"
                        + "</LoginRequest></Data></Request>");
            }
            Thread.sleep(1500);
            for (int i = 7; i < args.length; i++) {
                client.send(args[i].equals("keepalive") ? head + "<Request><MessageID>$ID</MessageID><DateTime>$NOW"
                        + "</DateTime><Data><KeepAlive></KeepAlive></Data></Request>" : args[i]);
                Thread.sleep(1000);
            }
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                client.send(head + "<Request><MessageID>$ID</MessageID><DateTime>$NOW</DateTime>"
                        + "<Data><KeepAlive></KeepAlive></Data></Request>");
                Thread.sleep(3000);
            }
        }
    }
}
