/*
 * Stands in for an IPACS alarm unit (the device side of the IPACS UDP protocol) talking to the
 * IPACS server on this machine's loopback. It covers what the device does beyond the project's
 * own IPACS client (package ipacsclient): PING status frames (plain, with WLR radio records or with TAPS-light
 * records) answered by PONG, and an alarm session as IPACS slave that answers connect, time and
 * date read/set (its clock runs from the last set, else from now), alarm event read/ack, general
 * info, session control, logon, config info and config memory read and write (area 1 the config
 * memory, area 2 the log flash, area 3 the RAM area with the unit's radio units), voice setup
 * (registration and call as asked) and control, and disconnect. Each alarm it raises is logged as
 * one record in the log flash, behind the head pointer in its config memory, for the auto
 * updater's log transfer. Frames, CRC and encryption come from the server's own
 * IpacsTransmissionControlLayer and IpacsProtocolRoutines.
 *
 * Start (server ports 59065, 59294, 60425):
 *   IpacsDeviceStub ping  [host] [port]
 *   IpacsDeviceStub wlr   [host] [port] [receiverCode] [rssi1,rssi2,...]
 *   IpacsDeviceStub taps  [host] [port] [rssi1,rssi2,...]
 *   IpacsDeviceStub alarm [host] [port] [alarmCode] [alarmTypeHex] [voice]
 */
package se.dravavia.dm80.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.ipacs.IpacsDataPacket;
import se.dravavia.dm80.ipacs.IpacsMessageBuffer;
import se.dravavia.dm80.ipacs.IpacsProtocolConstants;
import se.dravavia.dm80.ipacs.IpacsProtocolRoutines;
import se.dravavia.dm80.ipacs.IpacsTransmissionControlLayer;

public class IpacsDeviceStub implements AutoCloseable {

    private static final SttLogger logger = SttLogger.getLogger(IpacsDeviceStub.class);

    private final InetAddress serverAddress;
    private final int serverPort;
    private final DatagramSocket socket;
    private final IpacsMessageBuffer txQueue = new IpacsMessageBuffer(logger, "IpacsDeviceStub-TX", 64, 0);
    /** Serial number bytes, shown by the server as "S" + 2d + 2d + d + 2d + 2d. */
    private final byte[] serial = {12, 34, 5, 67, 89};
    /** Config memory (area 1) that the auto updater reads. */
    private final byte[] memory = new byte[2048];
    /** Log flash (area 2): 2048 log records of 64 bytes, read by the auto updater's log transfer. */
    private final byte[] logFlash = new byte[2048 * 64];
    /**
     * RAM area (area 3), 224 bytes: the number of radio units, their 16 present flags, then 13
     * bytes for each from byte 17 (battery level, battery low level, SW type, serial at 6).
     */
    private final byte[] ram = new byte[224];
    /** The unit's clock as an offset from this machine's, moved by each time-and-date set. */
    private Duration clockOffset = Duration.ZERO;
    private boolean sipRegistered;
    private boolean sipCallConnected;

    /** Message types received from the server in the last session, in order. */
    public final List<Integer> commands = new ArrayList<>();
    /** The 8 clock bytes of the last time-and-date set: h, m, s, year hi, year lo, month, day, weekday. */
    public byte[] clockSet;
    /** Number of alarm events the server acknowledged in the last session. */
    public int alarmsAcked;
    /** Number of config memory writes in the last session. */
    public int memoryWrites;
    /** Password bytes of the last auth logon. */
    public String logonPassword;
    /** Embedded in-session flags returned for general info 20 (bit 2 = SIP voice). */
    public int embeddedVoiceFlags = 0;

    public IpacsDeviceStub(InetAddress serverAddress, int serverPort) throws IOException {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Alarm sequence 1 is an IP sequence (type 14) to 127.0.0.1 with alarm code 1234, protocol 1.
        memory[1514] = 1;
        memory[1524] = 1;
        memory[1424] = 14;
        IpacsProtocolRoutines.stringToInetAddr(memory, "127.0.0.1", 632);
        IpacsProtocolRoutines.stringToAlarmCode(memory, "1234", 1160 + 13 * 8);
        memory[1352 + 13] = 1;
        memory[244] = memory[245] = memory[246] = (byte) 0xFF;
        // Logging on: LogManyFunctions bit 0 and LogTempDisable nonzero.
        memory[116] = 1;
        memory[117] = 1;
        // One radio unit, the unit's pendant, in slot 0 of the RAM area.
        ram[0] = 1;
        ram[1] = 1;
        ram[17] = 80;
        ram[18] = 10;
        ram[19] = 1;
        byte[] pendant = {12, 34, 5, 67, 90};
        System.arraycopy(pendant, 0, ram, 23, pendant.length);
    }

    public String getSerialNo() {
        return "S" + IpacsProtocolRoutines.strWithZeroes(serial[0], 2) + IpacsProtocolRoutines.strWithZeroes(serial[1], 2)
                + serial[2] + IpacsProtocolRoutines.strWithZeroes(serial[3], 2) + IpacsProtocolRoutines.strWithZeroes(serial[4], 2);
    }

    // ---------------------------------------------------------------- PING

    /**
     * Sends one PING status frame (type 7) and waits for the PONG (type 8).
     * @param statusType 1 plain, 2 link test, 3 WLR data, 4 TAPS-light data
     * @param records records appended after the 14 status bytes (from byte 27)
     * @return true when a PONG came back within timeoutMs
     */
    public boolean ping(int statusType, byte[] records, int timeoutMs) throws IOException {
        byte[] buff = new byte[16450];
        int len = 13;
        buff[len++] = (byte) statusType;
        for (byte b : serial) buff[len++] = b;
        // Ping interval, little-endian. For TAPS-light frames the server walks the records from
        // byte 19, so bytes 19-26 must read as one 7-byte record: the low byte is 7.
        int interval = statusType == 4 ? 0x0107 : 60;
        buff[len++] = (byte) (interval & 0xFF);
        buff[len++] = (byte) (interval >> 8);
        buff[len++] = 1;   // power mode
        buff[len++] = 90;  // battery level
        buff[len++] = 10;  // battery low level
        buff[len++] = 0;   // charge timer lo
        buff[len++] = 0;   // charge timer hi
        buff[len++] = 0;   // peripheral status
        if (records != null) {
            System.arraycopy(records, 0, buff, len, records.length);
            len += records.length;
        }
        IpacsTransmissionControlLayer tcl = newTcl(0xFFFFFF);
        header(buff, 7, 0xFFFFFF);
        tcl.sendFrm(0, txQueue, buff, len, serverAddress, serverPort);
        flush();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            IpacsDataPacket packet = receive(tcl, 200);
            if (packet != null && IpacsProtocolRoutines.btoi(packet.getData()[12]) == 8) {
                logger.info("IpacsDeviceStub: PONG received");
                return true;
            }
        }
        return false;
    }

    /** WLR radio data record (type 91) as a receiver reports it. */
    public static byte[] wlrRecord(int originator, int time, int type, int reason, int fseq, int rseq, int rssi, int[] rpAddress) {
        return new byte[] {12, 91, (byte) originator, (byte) (time >> 8), (byte) time, (byte) type, (byte) reason,
                (byte) ((rseq << 4) | (fseq & 0x0F)), (byte) rssi,
                (byte) rpAddress[0], (byte) rpAddress[1], (byte) rpAddress[2], (byte) rpAddress[3]};
    }

    /** TAPS-light data record (type 93): WLR record plus radio technology and alarm position. */
    public static byte[] tapsLightRecord(int originator, int radioTechnology, int time, int type, int reason, int fseq, int rseq,
            int rssi, int[] rpAddress, int alarmPos) {
        return new byte[] {14, 93, (byte) ((radioTechnology << 4) | (originator & 0x0F)), (byte) (time >> 8), (byte) time,
                (byte) type, (byte) reason, (byte) ((rseq << 4) | (fseq & 0x0F)), (byte) rssi,
                (byte) rpAddress[0], (byte) rpAddress[1], (byte) rpAddress[2], (byte) rpAddress[3],
                (byte) (alarmPos >> 8), (byte) alarmPos};
    }

    /** Alarm code record (type 1, digits) that leads the WLR records of a status type 3 PING. */
    public static byte[] alarmCodeRecord(String code) {
        byte[] buff = new byte[code.length() + 2];
        IpacsProtocolRoutines.packRecordString(1, code, buff, 0, false);
        return buff;
    }

    public static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) len += p.length;
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    // ---------------------------------------------------------------- alarm session

    /**
     * Sends INVITE and plays the slave side of one session until the server disconnects or
     * timeoutMs passes. The alarms (alarm code, event type) are offered one by one on alarm event
     * requests and count as delivered when the next request acknowledges them.
     * @return true when the server ended the session with a disconnect
     */
    public boolean alarmSession(String alarmCode, int alarmType, int timeoutMs) throws IOException {
        commands.clear();
        alarmsAcked = 0;
        memoryWrites = 0;
        clockSet = null;
        LinkedList<Integer> alarms = new LinkedList<>();
        if (alarmCode != null) {
            alarms.add(alarmType);
            logAlarm(alarmType, alarmCode);
        }
        boolean alarmSent = false;

        int sessId = 1 + (int) (Math.random() * 0xFFFF);
        IpacsTransmissionControlLayer tcl = newTcl(sessId);
        tcl.prepAndSendUnsolicitedMessage(10, 1, 1, 0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
        flush();

        byte[] data = new byte[160];
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            IpacsDataPacket packet = receive(tcl, 200);
            if (packet == null || !tcl.checkReceivedFrame(packet, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE)) {
                continue;
            }
            byte[] buff = packet.getData();
            int dataSize = packet.getLength() - 15;
            int type = IpacsProtocolRoutines.btoi(buff[12]);
            int d0 = dataSize > 0 ? IpacsProtocolRoutines.btoi(buff[13]) : -1;
            commands.add(type);
            logger.info("IpacsDeviceStub: command " + type + " data[0] " + d0);
            switch (type) {
            case 11: // connection request
                tcl.prepAndSendReplyToMaster(11, 3, 2, 0, 0);
                break;
            case 12: // disconnect
                tcl.prepAndSendReplyToMaster(254);
                flush();
                return true;
            case 13: // auth logon: password then zero, level at 12
                logonPassword = new String(buff, 13, 12).replaceAll("\u0000.*", "");
                tcl.prepAndSendReplyToMaster(243, 1, 0, 0, 0);
                break;
            case 14: // session control
            case 37: // redirection
                tcl.prepAndSendReplyToMaster(243, 1, 0, 0, 0);
                break;
            case 35: // voice session setup: 1 register/unregister, 2 its status, 3 call connect/disconnect, 4 its status
                int function = IpacsProtocolRoutines.btoi(buff[14]);
                boolean on = dataSize > 2 && buff[15] != 0;
                if (function == 1) {
                    sipRegistered = on;
                } else if (function == 3) {
                    sipCallConnected = on && sipRegistered;
                }
                // Status: 2 registered / call connected, 0 unregistered / call disconnected.
                data[0] = (byte) (function == 3 && on && !sipRegistered ? 1 : 0);
                data[1] = (byte) ((function == 2 ? sipRegistered : sipCallConnected) ? 2 : 0);
                tcl.prepAndSendBuffReplyToMaster(243, function == 2 || function == 4 ? 2 : 1, data);
                break;
            case 36: // voice control: OK, no DTMF
                tcl.prepAndSendReplyToMaster(243, 3, 0, 0, 0);
                break;
            case 20: // ping test
                tcl.prepAndSendReplyToMaster(254);
                break;
            case 22: // general info
                tcl.prepAndSendBuffReplyToMaster(243, genInfo(d0, data), data);
                break;
            case 23: // time and date: mode 1 read, mode 0 set
                if (d0 == 0 && dataSize >= 9) {
                    clockSet = Arrays.copyOfRange(buff, 14, 22);
                    LocalDateTime set = LocalDateTime.of(IpacsProtocolRoutines.btoiBuff(buff, 17, 2), buff[19], buff[20],
                            buff[14], buff[15], buff[16]);
                    clockOffset = Duration.between(LocalDateTime.now(ZoneOffset.UTC), set);
                    data[0] = 0;
                    tcl.prepAndSendBuffReplyToMaster(243, 1, data);
                } else {
                    LocalDateTime t = clock();
                    byte[] now = {(byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), (byte) (t.getYear() >> 8),
                            (byte) t.getYear(), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
                            (byte) t.getDayOfWeek().getValue(), 1};
                    data[0] = 0;
                    System.arraycopy(now, 0, data, 1, now.length);
                    tcl.prepAndSendBuffReplyToMaster(243, 1 + now.length, data);
                }
                break;
            case 30: // alarm event request: data[0] 1 acknowledges the event sent last
                if (d0 == 1 && alarmSent && !alarms.isEmpty()) {
                    alarms.removeFirst();
                    alarmsAcked++;
                    alarmSent = false;
                }
                int len = 1;
                if (alarms.isEmpty()) {
                    data[0] = 2; // no more data
                } else {
                    int eventType = alarms.getFirst();
                    data[0] = 0;
                    data[1] = (byte) (eventType >> 8);
                    data[2] = (byte) eventType;
                    len = 3 + IpacsProtocolRoutines.packRecordString(1, alarmCode, data, 3, false);
                    alarmSent = true;
                }
                tcl.prepAndSendBuffReplyToMaster(243, len, data);
                break;
            case 60: // config info of area data[0]: status, chip type, size (4)
                byte[] info = area(d0);
                data[0] = (byte) (info == null ? 1 : 0);
                data[1] = 0;
                for (int i = 0; i < 4; i++) {
                    data[2 + i] = (byte) ((info == null ? 0 : info.length) >> (24 - 8 * i));
                }
                tcl.prepAndSendBuffReplyToMaster(243, info == null ? 1 : 6, data);
                break;
            case 61: // config memory read: area, address (4), length (2)
                byte[] area = area(d0);
                int address = IpacsProtocolRoutines.btoiBuff(buff, 14, 4);
                int count = IpacsProtocolRoutines.btoiBuff(buff, 18, 2);
                if (area == null || address + count > area.length || count > 128) {
                    data[0] = 1;
                    data[1] = 0;
                    tcl.prepAndSendBuffReplyToMaster(243, 2, data);
                } else {
                    data[0] = 0;
                    System.arraycopy(area, address, data, 1, count);
                    tcl.prepAndSendBuffReplyToMaster(243, 1 + count, data);
                }
                break;
            case 62: // config memory write: area, address (4), length (2), flags, 7 zeros, data
                byte[] wrArea = area(d0);
                int wrAddress = IpacsProtocolRoutines.btoiBuff(buff, 14, 4);
                int wrCount = IpacsProtocolRoutines.btoiBuff(buff, 18, 2);
                data[0] = (byte) (wrArea == null || wrAddress + wrCount > wrArea.length || wrCount > dataSize - 16 ? 1 : 0);
                if (data[0] == 0) {
                    System.arraycopy(buff, 29, wrArea, wrAddress, wrCount);
                    memoryWrites++;
                }
                data[1] = 0;
                tcl.prepAndSendBuffReplyToMaster(243, data[0] == 0 ? 1 : 2, data);
                break;
            default:
                tcl.prepAndSendReplyToMaster(242); // not implemented
                break;
            }
            flush();
        }
        return false;
    }

    /** Memory area 1 (config memory), 2 (log flash) or 3 (RAM area); null for others. */
    private byte[] area(int area) {
        return area == 1 ? memory : area == 2 ? logFlash : area == 3 ? ram : null;
    }

    private LocalDateTime clock() {
        return LocalDateTime.now(ZoneOffset.UTC).plus(clockOffset);
    }

    /**
     * Writes one 64-byte log record at the log head and moves the head on. The head index is at
     * 118 of the config memory and the head pointer (in records, LSB first) at 119 + index; the
     * ring of 2048 records wraps to the next index. Record: id 0x63 0x10 0x27, the unit's clock
     * (year - 2000, month, day, hour, minute, second), record index (MSB first), event type (MSB
     * first) and the alarm code as in the config memory (8 bytes). Nothing is logged while
     * LogManyFunctions (116) bit 0 is clear or LogTempDisable (117) is 0.
     */
    private void logAlarm(int eventType, String alarmCode) {
        if ((memory[116] & 1) == 0 || memory[117] == 0) {
            return;
        }
        int headIndex = memory[118];
        int head = IpacsProtocolRoutines.btoi(memory[119 + headIndex]) | IpacsProtocolRoutines.btoi(memory[120 + headIndex]) << 8;
        int at = head * 64;
        int recordIndex = headIndex * 2048 + head;
        LocalDateTime t = clock();
        byte[] record = {0x63, 0x10, 0x27, (byte) (t.getYear() - 2000), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
                (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), (byte) (recordIndex >> 8), (byte) recordIndex,
                (byte) (eventType >> 8), (byte) eventType};
        Arrays.fill(logFlash, at, at + 64, (byte) 0);
        System.arraycopy(record, 0, logFlash, at, record.length);
        IpacsProtocolRoutines.stringToAlarmCode(logFlash, alarmCode, at + record.length);
        if (++head == 2048) {
            head = 0;
            headIndex = (headIndex + 1) % 8;
            memory[118] = (byte) headIndex;
        }
        memory[119 + headIndex] = (byte) head;
        memory[120 + headIndex] = (byte) (head >> 8);
    }

    /** Fills data with status 0 and the general info for param; returns the length. */
    private int genInfo(int param, byte[] data) {
        data[0] = 0;
        byte[] info;
        switch (param) {
        case 0:  info = new byte[] {0x0A, 0x02, 0x00, 0x01, 2, 1, 0, 2, 6, 1, 1, 5}; break; // HW/SW type, version, date
        case 1:  info = new byte[] {0}; break;   // resource profile
        case 2:  info = new byte[] {0}; break;   // security profile
        case 11: info = serial.clone(); break;
        case 20: info = new byte[] {0, (byte) embeddedVoiceFlags, 0, 0, 0}; break; // call type, voice flags
        case 21: info = new byte[] {2}; break;   // VoIP aux channel
        case 41: info = new byte[] {24, 0, (byte) 0xD0, 2, 0, 0, 0, 0, 60, 0, 0, 0}; break; // periodic timers
        case 42: info = new byte[] {1, 90, 10, 0, 0, 0, 0, 0}; break; // power mode
        default:
            data[0] = 1; // unsupported request type
            return 1;
        }
        System.arraycopy(info, 0, data, 1, info.length);
        return 1 + info.length;
    }

    // ---------------------------------------------------------------- frames

    private IpacsTransmissionControlLayer newTcl(int sessId) {
        return new IpacsTransmissionControlLayer(logger, "IpacsDeviceStub: ", 1, 0, 0, serverAddress, serverPort, 0, txQueue, sessId);
    }

    private static void header(byte[] buff, int messageType, int sessId) {
        buff[0] = 1;
        buff[1] = 5;
        buff[2] = (byte) (1 + Math.random() * 254);
        buff[3] = 0;
        buff[4] = 0;
        buff[5] = 0;
        buff[6] = (byte) (sessId >> 16);
        buff[7] = (byte) (sessId >> 8);
        buff[8] = (byte) sessId;
        buff[9] = (byte) 0xFF;
        buff[10] = (byte) 0xFF;
        buff[11] = 0;
        buff[12] = (byte) messageType;
    }

    private void flush() throws IOException {
        IpacsDataPacket packet;
        while ((packet = txQueue.getData()) != null) {
            socket.send(packet.getDatagramPacket());
        }
    }

    /** Receives one frame and checks and decrypts it; null on timeout or a bad frame. */
    private IpacsDataPacket receive(IpacsTransmissionControlLayer tcl, int timeoutMs) throws IOException {
        byte[] rx = new byte[16450];
        DatagramPacket datagram = new DatagramPacket(rx, rx.length);
        socket.setSoTimeout(timeoutMs);
        try {
            socket.receive(datagram);
        } catch (SocketTimeoutException e) {
            return null;
        }
        IpacsDataPacket packet = new IpacsDataPacket(0, datagram, 0);
        return tcl.checkValidIpacsFrame(packet) ? packet : null;
    }

    @Override
    public void close() {
        socket.close();
    }

    private static int[] ints(String csv) {
        return Arrays.stream(csv.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "ping";
        InetAddress host = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 60425;
        int[] rp = {1, 0, 4, 12};
        try (IpacsDeviceStub device = new IpacsDeviceStub(host, port)) {
            switch (mode) {
            case "ping":
                System.out.println("PONG: " + device.ping(1, null, 5000));
                break;
            case "wlr": {
                String receiver = args.length > 3 ? args[3] : "100";
                int[] rssi = ints(args.length > 4 ? args[4] : "40,70");
                for (int i = 0; i < rssi.length; i++) {
                    byte[] records = concat(alarmCodeRecord(receiver + i), wlrRecord(1, 100, 9, 1, 1, 0, rssi[i], rp));
                    System.out.println("WLR receiver " + receiver + i + " RSSI " + rssi[i] + " PONG: " + device.ping(3, records, 5000));
                }
                break;
            }
            case "taps": {
                int[] rssi = ints(args.length > 3 ? args[3] : "40,70");
                for (int r : rssi) {
                    byte[] records = tapsLightRecord(1, 2, 100, 9, 0, 1, 0, r, rp, 17);
                    System.out.println("TAPS-light RSSI " + r + " PONG: " + device.ping(4, records, 5000));
                }
                break;
            }
            case "alarm": {
                String code = args.length > 3 ? args[3] : "1234";
                int type = Integer.parseInt(args.length > 4 ? args[4] : "1", 16);
                // A sixth argument "voice" reports an embedded SIP voice session (in-session flag 4).
                if (args.length > 5 && args[5].equals("voice")) device.embeddedVoiceFlags = 4;
                boolean done = device.alarmSession(code, type, 120000);
                System.out.println("session ended by server: " + done + " commands: " + device.commands
                        + " alarms acked: " + device.alarmsAcked + " memory writes: " + device.memoryWrites
                        + " clock set: " + (device.clockSet == null ? "-" : Arrays.toString(device.clockSet)));
                break;
            }
            default:
                System.out.println("usage: IpacsDeviceStub ping|wlr|taps|alarm [host] [port] ...");
            }
        }
        System.exit(0);
    }
}
