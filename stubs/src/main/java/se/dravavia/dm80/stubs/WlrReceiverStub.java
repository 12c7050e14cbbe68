/*
 * Stand-in for a WLR radio receiver, the device that connects to the WLR server over TCP and
 * sends it keep-alive and alarm frames. It sends the frames the server reads (the 33-byte
 * little-endian ctHeader followed by a payload of typed elements) and reads the replies.
 *
 * Frames sent: keep-alive (100,5002) and (100,5003); TX75 alarm (106,1) with PS 0; TX4 alarm
 * (106,1) with PS 1 as its train of five frames; protocol-12 alarm (106,101).
 *
 * Start: WlrReceiverStub [host] [port] command [values]    (defaults 127.0.0.1 and 8887)
 *   alive5002 | alive5003
 *   tx75 code position alarmType [wlrName]
 *   tx4 code1 code3 code2 codeTail alarmType [wlrName]     (alarm code = code1 code3 code2 codeTail)
 *   p12 alarmId triggerType event battery [wlrName]
 *   wait milliseconds
 * wlrName, the receiver's name, is 1 unless given: SystemParameter 69 reads it as a number.
 * Commands joined by " + " are sent one after the other over the same connection.
 * Each reply is printed as "type,subtype payload-hex".
 */
package se.dravavia.dm80.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dravavia.dm80.wlr.ctHeader;

public class WlrReceiverStub implements Closeable {

    /** Element type codes of the payload (as in WlrConstants); NEXT marks that another follows. */
    public static final int U8 = 1, S8 = 2, U8_ARRAY = 3, U16 = 4, U32 = 7, STRING = 10, NEXT = 0x80;

    /** One frame read back from the server. */
    public static final class Frame {
        public final int type;
        public final int subtype;
        public final byte[] bytes;
        public final byte[] payload;

        Frame(byte[] bytes) {
            this.bytes = bytes;
            this.type = (bytes[9] & 0xFF) | (bytes[10] & 0xFF) << 8;
            this.subtype = (bytes[11] & 0xFF) | (bytes[12] & 0xFF) << 8;
            this.payload = Arrays.copyOfRange(bytes, ctHeader.HEADER_LENGHT, bytes.length);
        }

        @Override
        public String toString() {
            StringBuilder hex = new StringBuilder();
            for (byte b : payload) {
                hex.append(String.format("%02x", b));
            }
            return type + "," + subtype + " " + hex;
        }
    }

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final String sourceIp;

    public WlrReceiverStub(String host, int port, int readTimeoutMs) throws IOException {
        socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(readTimeoutMs);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        sourceIp = socket.getLocalAddress().getHostAddress();
    }

    public static void main(String[] args) throws Exception {
        int a = 0;
        String host = "127.0.0.1";
        int port = 8887;
        if (args.length > a && !isCommand(args[a])) {
            host = args[a++];
        }
        if (args.length > a && !isCommand(args[a])) {
            port = Integer.parseInt(args[a++]);
        }
        if (args.length <= a) {
            System.out.println("usage: WlrReceiverStub [host] [port] alive5002|alive5003|tx75|tx4|p12|wait [values] [+ command ...]");
            return;
        }
        try (WlrReceiverStub wlr = new WlrReceiverStub(host, port, 10000)) {
            // Commands joined by "+" go over the same connection, as a receiver keeps its connection.
            List<String> command = new ArrayList<>();
            for (int i = a; i <= args.length; i++) {
                if (i < args.length && !args[i].equals("+")) {
                    command.add(args[i]);
                } else if (!command.isEmpty()) {
                    for (Frame reply : wlr.run(command.get(0), command.subList(1, command.size()).toArray(new String[0]))) {
                        System.out.println(reply);
                    }
                    command.clear();
                }
            }
        }
    }

    private List<Frame> run(String command, String[] v) throws IOException, InterruptedException {
        List<Frame> replies = new ArrayList<>();
        switch (command) {
            case "alive5002" -> replies.add(keepAlive(5002));
            case "alive5003" -> replies.add(keepAlive(5003));
            case "tx75" -> replies.add(tx75(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                    Integer.parseInt(v[2]), v.length > 3 ? v[3] : "1"));
            case "tx4" -> replies.addAll(tx4(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                    Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4]),
                    v.length > 5 ? v[5] : "1"));
            case "p12" -> replies.add(protocol12(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                    Integer.parseInt(v[2]), Integer.parseInt(v[3]), v.length > 4 ? v[4] : "1"));
            case "wait" -> Thread.sleep(Long.parseLong(v[0]));
            default -> throw new IllegalArgumentException("unknown command " + command);
        }
        return replies;
    }

    private static boolean isCommand(String arg) {
        return !arg.isEmpty() && Character.isLetter(arg.charAt(0)) && !arg.contains(".") && !arg.equals("localhost");
    }

    /** Sends (100,subtype) with the keep-alive payload and returns the reply. */
    public Frame keepAlive(int subtype) throws IOException {
        return exchange(frame(100, subtype, new byte[] {0x00, 0x00}, sourceIp));
    }

    /** Sends one TX75 frame (PS 0) and returns the echo. */
    public Frame tx75(int code, int position, int alarmType, String wlrName) throws IOException {
        return exchange(frame(106, 1, tx75Payload(code, position, alarmType, wlrName), sourceIp));
    }

    /**
     * Sends the five-frame TX4 train (PS 1) and returns the five echoes. The first frame carries
     * code1, code2 and code3; the second carries codeTail in the low byte of its first value and
     * the eight alarm-type bits in bits 9-8 of its first two values and bits 3-0 of its third.
     */
    public List<Frame> tx4(int code1, int code3, int code2, int codeTail, int alarmType, String wlrName)
            throws IOException {
        List<Frame> echoes = new ArrayList<>();
        for (byte[] payload : tx4Payloads(code1, code3, code2, codeTail, alarmType, wlrName)) {
            echoes.add(exchange(frame(106, 1, payload, sourceIp)));
        }
        return echoes;
    }

    /** Sends one protocol-12 frame (106,101) and returns the reply. */
    public Frame protocol12(int alarmId, int triggerType, int event, int battery, String wlrName) throws IOException {
        return exchange(frame(106, 101, protocol12Payload(alarmId, triggerType, event, battery, wlrName, sourceIp),
                sourceIp));
    }

    /** Header from ctHeader followed by the payload. */
    public static byte[] frame(int type, int subtype, byte[] payload, String sourceIp) {
        ctHeader header = new ctHeader();
        header.setPayloadLength((short) payload.length);
        header.setType((short) type);
        header.setSType((short) subtype);
        header.setIPSource(sourceIp);
        header.setPortDestination((short) 8887);
        byte[] frame = Arrays.copyOf(header.getHeader(), ctHeader.HEADER_LENGHT + payload.length);
        System.arraycopy(payload, 0, frame, ctHeader.HEADER_LENGHT, payload.length);
        return frame;
    }

    public static byte[] tx75Payload(int code, int position, int alarmType, String wlrName) {
        return alarmPayload(code, position, 0, alarmType, 0, wlrName);
    }

    public static List<byte[]> tx4Payloads(int code1, int code3, int code2, int codeTail, int alarmType,
                                           String wlrName) {
        List<byte[]> train = new ArrayList<>();
        train.add(alarmPayload(code1, code2, code3, 0, 1, wlrName));
        train.add(alarmPayload((codeTail & 0xFF) | ((alarmType >> 6) & 3) << 8, ((alarmType >> 4) & 3) << 8,
                alarmType & 0x0F, 0, 1, wlrName));
        for (int i = 3; i <= 5; i++) {
            train.add(alarmPayload(0, 0, 0, 0, 1, wlrName));
        }
        return train;
    }

    /** Elements: U16, U16, U8, U8, two spare U8, PS (U8), receiver name. */
    private static byte[] alarmPayload(int value0, int value1, int value2, int value3, int ps, String wlrName) {
        Payload p = new Payload();
        p.u16(value0).u16(value1).u8(value2).u8(value3).u8(0).u8(0).u8(ps).string(wlrName);
        return p.bytes();
    }

    /**
     * Elements: id, trigger type, rssi, radio, receiver name, alarm data length, alarm data (alarm
     * id in 18 bits, trigger type, event, battery), ip, spare, spare.
     */
    public static byte[] protocol12Payload(int alarmId, int triggerType, int event, int battery, String wlrName,
                                           String ip) {
        byte[] alarmData = {(byte) alarmId, (byte) (alarmId >> 8),
                (byte) (((alarmId >> 16) & 3) | (triggerType & 0x1F) << 2), (byte) (event & 3), (byte) (battery & 1)};
        Payload p = new Payload();
        p.string("p12-" + alarmId).u8(2).s8(-60).u8(1).string(wlrName).u8(alarmData.length)
                .bytes(alarmData).string(ip).u8(0).u32(0);
        return p.bytes();
    }

    private Frame exchange(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
        return readFrame();
    }

    /** The length field counts the bytes after itself. */
    public Frame readFrame() throws IOException {
        int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        byte[] bytes = new byte[2 + length];
        bytes[0] = (byte) length;
        bytes[1] = (byte) (length >> 8);
        in.readFully(bytes, 2, length);
        return new Frame(bytes);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Builds the element list; byte 0 is a leading byte that the server skips. */
    private static final class Payload {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private int lastTypeAt = -1;

        Payload() {
            buf.write(0);
        }

        private Payload type(int type) {
            byte[] b = buf.toByteArray();
            if (lastTypeAt >= 0) {
                b[lastTypeAt] |= (byte) NEXT;
                buf.reset();
                buf.write(b, 0, b.length);
            }
            lastTypeAt = buf.size();
            buf.write(type);
            return this;
        }

        Payload u8(int v) {
            type(U8).buf.write(v);
            return this;
        }

        Payload s8(int v) {
            type(S8).buf.write(v);
            return this;
        }

        Payload u16(int v) {
            type(U16).buf.write(v);
            buf.write(v >> 8);
            return this;
        }

        Payload u32(int v) {
            type(U32);
            for (int i = 0; i < 4; i++) {
                buf.write(v >> (8 * i));
            }
            return this;
        }

        Payload bytes(byte[] v) {
            type(U8_ARRAY).buf.write(v.length);
            buf.write(v, 0, v.length);
            return this;
        }

        Payload string(String v) {
            byte[] s = v.getBytes(StandardCharsets.ISO_8859_1);
            type(STRING).buf.write(s.length);
            buf.write(s, 0, s.length);
            return this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }
}
