/*
 * Covers three areas. First, sentFrame builds a small frame, with bytes 0, 1, 2 and 12 set and the
 * payload from byte 13, passes it through sendFrm into a message buffer and takes it back out. The
 * frame test checks the two added CRC bytes, the changed header bytes and the in-place restore by
 * a second layer, which rejects a copy with one flipped bit. Second, the record tests pack and
 * find type-1 alarm codes and decode type-91 WLR and type-93 TAPS-light records. Third, raised
 * runs an IpacsWlrMessageProcessor thread over several radio packets and returns the single packet
 * it emits.
 */
package se.dravavia.dm80.ipacs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.logger.SttLogger;

/** The rules the server's jobs rest on: frame CRC and decryption, RSSI grouping, record decoding. */
class IpacsRulesTest {

    private static final SttLogger LOGGER = SttLogger.getLogger(IpacsRulesTest.class);

    /** Sends a frame through the transmission layer and returns it as received, encrypted. */
    private static IpacsDataPacket sentFrame(byte[] payload) {
        IpacsMessageBuffer queue = new IpacsMessageBuffer(LOGGER, "test", 4, 0);
        IpacsTransmissionControlLayer tcl = new IpacsTransmissionControlLayer(LOGGER, "test", 1);
        byte[] buff = new byte[64];
        buff[0] = 1;
        buff[1] = 5;
        buff[2] = 77;
        // Set to 7 so the tests can see this byte change on sending and come back after the check.
        buff[12] = 7;
        System.arraycopy(payload, 0, buff, 13, payload.length);
        // Length is the 13 header bytes plus the payload.
        tcl.sendFrm(0, queue, buff, 13 + payload.length, InetAddress.getLoopbackAddress(), 1);
        return queue.getData();
    }

    @Test
    void frameIsEncryptedWithCrcAndDecryptsBackOnlyWhenIntact() {
        byte[] payload = {1, 12, 34, 5, 67, 89};
        IpacsDataPacket packet = sentFrame(payload);
        byte[] wire = packet.getData();
        // 13 header bytes + 6 payload bytes + 2 CRC bytes = 21.
        assertEquals(13 + payload.length + 2, packet.getLength());
        // Byte 1 leaves as 5 | 0x80 = 0x85.
        assertEquals(0x85, wire[1] & 0xFF);
        assertNotEquals(7, wire[12]);

        IpacsTransmissionControlLayer rx = new IpacsTransmissionControlLayer(LOGGER, "test", 1);
        // The check decrypts the packet's own array in place, which is why the same wire array now
        // shows 5 and 7 again.
        assertTrue(rx.checkValidIpacsFrame(packet));
        assertEquals(5, wire[1]);
        assertEquals(7, wire[12]);
        for (int i = 0; i < payload.length; i++) assertEquals(payload[i], wire[13 + i]);

        IpacsDataPacket damaged = sentFrame(payload);
        // Flips one bit in the second payload byte of the sent frame, so the CRC check must fail.
        damaged.getData()[14] ^= 0x01;
        assertFalse(rx.checkValidIpacsFrame(damaged));
    }

    @Test
    void alarmAndRadioRecordsDecode() {
        byte[] buff = new byte[40];
        int len = IpacsProtocolRoutines.packRecordString(1, "4711", buff, 0, false);
        assertEquals("4711", IpacsProtocolRoutines.getAlarmCode(buff, 0));

        // The 6 bytes fit a length byte, a type byte and the four characters of "4711".
        assertEquals(6, len);

        // An empty type-2 record, then a WLR radio record (type 91).
        byte[] wlr = {1, 2, 12, 91, 3, 0x01, 0x2C, 9, 32, 0x21, 55, 1, 0, 4, 12, 0};
        // The leading {1, 2} is a record whose length byte 1 covers only its type byte 2, so the
        // type-91 record starts at offset 2 with length 12: one type byte plus 11 data bytes.
        assertEquals(2, IpacsProtocolRoutines.findRecord(91, wlr, 0, wlr.length));
        IpacsWlrDataPacket packet = new IpacsWlrDataPacket(1, "S1", "100");
        assertTrue(IpacsProtocolRoutines.unpackRecordWlrData(wlr, 2, wlr.length, packet));
        // Time 300 is 0x012C, taken from the bytes 0x01 and 0x2C.
        assertEquals(300, packet.getTime());
        // The reason 32 is the byte after the 9.
        assertEquals(32, packet.getReason());
        assertEquals(1, packet.getFseq());
        // Both sequence numbers come from 0x21: the low nibble gives fseq 1 and the high nibble
        // gives rseq 2.
        assertEquals(2, packet.getRseq());
        assertEquals(55, packet.getActRSSI());
        // The address joins the four bytes 1, 0, 4, 12 as decimal text, giving "10412".
        assertEquals("10412", packet.getFullRpAddress());

        byte[] taps = {14, 93, 0x23, 0, 100, 9, 0, 1, 40, 1, 0, 4, 12, 0x01, 0x02, 0};
        IpacsWlrDataPacket tapsPacket = new IpacsWlrDataPacket(1, "S1");
        assertTrue(IpacsProtocolRoutines.unpackRecordTapsLightData(taps, 0, taps.length, tapsPacket));
        // 0x23 splits into originator 3 in the low nibble and radio technology 2 in the high
        // nibble.
        assertEquals(3, tapsPacket.getOriginator());
        assertEquals(2, tapsPacket.getRadioTechnology());
        // 258 is 0x0102, from the bytes 0x01 and 0x02 near the end of the record.
        assertEquals(258, tapsPacket.getAlarmPos());
    }

    @Test
    void alarmCodeIsFoundBehindARecordOfAnotherType() {
        // A WLR radio record (type 91) ahead of the alarm code record.
        byte[] buff = new byte[40];
        byte[] wlr = {12, 91, 3, 0x01, 0x2C, 9, 32, 0x21, 55, 1, 0, 4, 12};
        System.arraycopy(wlr, 0, buff, 0, wlr.length);
        // Packed directly behind the 13-byte radio record, so getAlarmCode starting at 0 must step
        // over that record first.
        IpacsProtocolRoutines.packRecordString(1, "4711", buff, wlr.length, false);
        assertEquals("4711", IpacsProtocolRoutines.getAlarmCode(buff, 0));
    }

    /**
     * Every packet gets reason 1 and RP address 1, 2, 3, 4, so packets differ only in receiver and
     * RSSI. The receiver string is the one that later comes back from getAlarmCode.
     */
    private static IpacsWlrDataPacket radio(String receiver, int rssi) {
        IpacsWlrDataPacket packet = new IpacsWlrDataPacket(1, "S" + receiver, receiver);
        packet.setReason(1);
        packet.setActRSSI(rssi);
        for (int i = 0; i < 4; i++) packet.setRpAddress(i, i + 1);
        return packet;
    }

    /** Feeds one trigger's packets to a processor and returns the one it raises. */
    private static IpacsWlrDataPacket raised(boolean tapsLite, IpacsWlrDataPacket... packets) throws Exception {
        IpacsServerParameters params = new IpacsServerParameters();
        params.wlrProcessTime = 1;
        params.wlrGuardTime = 3;
        IpacsWlrMessageBuffer in = new IpacsWlrMessageBuffer(LOGGER, "in", 16, 100);
        IpacsWlrMessageBuffer out = new IpacsWlrMessageBuffer(LOGGER, "out", 16, 100);
        IpacsWlrMessageProcessor processor = new IpacsWlrMessageProcessor(LOGGER, params, in, out);
        // tapsLiteEnabled is private, so it is set by reflection before the processor thread
        // starts.
        Field field = IpacsWlrMessageProcessor.class.getDeclaredField("tapsLiteEnabled");
        field.setAccessible(true);
        field.setBoolean(processor, tapsLite);
        // All packets are queued before the thread starts.
        for (IpacsWlrDataPacket packet : packets) in.putData(packet);
        Thread thread = new Thread(processor);
        thread.start();
        IpacsWlrDataPacket result = null;
        // Polls the output buffer up to 50 times; the result stays null if nothing is emitted.
        for (int i = 0; i < 50 && result == null; i++) result = out.getData();
        processor.stop();
        // Waits up to 2 s for the processor thread to end after stop.
        thread.join(2000);
        return result;
    }

    @Test
    void strongestReceiverWinsAndDuplicatesAreDropped() throws Exception {
        // Receiver 100 reports again with 90, above 200's 70, yet 200 wins: the repeat from 100 is
        // not counted, leaving 40 against 70.
        IpacsWlrDataPacket result = raised(false, radio("100", 40), radio("200", 70), radio("100", 90));
        assertNotNull(result);
        assertEquals("200", result.getAlarmCode());
    }

    @Test
    void tapsLiteTakesBestAverageEvenWhenAllReceiversAreAtZero() throws Exception {
        // Averages decide here: receiver 100 gets (90 + 10) / 2 = 50 and receiver 200 gets (60 +
        // 60) / 2 = 60, so 200 wins.
        IpacsWlrDataPacket result = raised(true, radio("100", 90), radio("200", 60), radio("100", 10), radio("200", 60));
        assertNotNull(result);
        assertEquals("200", result.getAlarmCode());

        // With every receiver at RSSI 0, one packet must still be raised.
        result = raised(true, radio("100", 0), radio("200", 0));
        assertNotNull(result);
    }
}
