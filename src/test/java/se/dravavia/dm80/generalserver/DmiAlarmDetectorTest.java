package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.logger.SttLogger;

/** DMI trigger levels: an input with level 1 alarms once, on its rising edge. */
class DmiAlarmDetectorTest {

    @Test
    void levelOneInputsAlarmOnRisingEdgeOnly() {
        // 12 inputs, all with trigger level 1 ("111111111111" packs to 0xFF 0xF0)
        DmiAlarmDetector detector = new DmiAlarmDetector(12, new byte[] {(byte) 0xFF, (byte) 0xF0},
                SttLogger.getLogger(DmiAlarmDetectorTest.class));
        assertArrayEquals(new int[0], detector.newDataCausesAlarm(new byte[] {0, 0}));
        // coil 0 and coil 9 (bit 1 of the second byte) go high
        assertArrayEquals(new int[] {0, 9}, detector.newDataCausesAlarm(new byte[] {0x01, 0x02}));
        // still high: no new alarm
        assertArrayEquals(new int[0], detector.newDataCausesAlarm(new byte[] {0x01, 0x02}));
        // coil 3 goes high too
        assertArrayEquals(new int[] {3}, detector.newDataCausesAlarm(new byte[] {0x09, 0x02}));
    }
}
