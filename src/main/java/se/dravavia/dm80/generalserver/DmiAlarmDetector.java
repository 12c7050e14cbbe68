/*
 * Turns a two-byte digital-input bitmap into the indexes of inputs that raise an alarm. Each call
 * mirrors the bit order, keeps only bits that rose since the previous call, compares them with the
 * configured alarm levels and scans the result from the most significant bit. Results depend on
 * the bitmap stored by the previous call, so the order of calls matters.
 */
package se.dravavia.dm80.generalserver;

import java.util.Arrays;

import se.dravavia.dm80.common.logger.SttLogger;

public class DmiAlarmDetector {
    byte[] alarmHistoryValues;
    byte[] previousAlarmHistoryValues;
    byte[] digitalAlarmLevels;
    SttLogger logger;
    private int digitalInputCount;
    boolean firstValueRecorded;
    int testCase;
    byte[] lastAlarmData;

    public DmiAlarmDetector(int digitalInputCount, byte[] digitalAlarmLevels, SttLogger logger) {
        // Cloned so later changes to the caller's array do not alter the levels.
        this.digitalAlarmLevels = digitalAlarmLevels.clone();
        this.digitalInputCount = digitalInputCount;
        this.logger = logger;
        // Starts all zero, so on the first call every set input bit counts as a rising edge.
        alarmHistoryValues = new byte[digitalAlarmLevels.length];
        testCase = 0;
    }

    /*
    Tar in bitmappen med DI-värden.
    Returnerar index för de ingångar som larmar (tom array om inga larm finns).
     */
    public int[] newDataCausesAlarm(byte[] _alarmData) {
        previousAlarmHistoryValues = alarmHistoryValues.clone();

        //Reverse the bit order of the inbound bitmap
        byte[] indata = new byte[2];
        indata[0] = 0;
        indata[1] = 0;

        // Byte 0 is fully mirrored, 0x80 becoming 0x01 and so on; e.g. 0x81 stays 0x81 and 0x03
        // becomes 0xC0.
        if ((_alarmData[0]&0x80)>0) {
            indata[0] = (byte)(indata[0] | (byte)(0x01));
        }
        if ((_alarmData[0]&0x40)>0) {
            indata[0] = (byte)(indata[0] | (byte)(0x02));
        }
        if ((_alarmData[0]&0x20)>0) {
            indata[0] = (byte)(indata[0] | (byte)(0x04));
        }
        if ((_alarmData[0]&0x10)>0) {
            indata[0] = (byte)(indata[0] | (byte)(0x08));
        }

        if ((_alarmData[0]&0x08)>0) {
            indata[0] = (byte)(indata[0] | (byte)(0x10));
        }
        if ((_alarmData[0]&0x04)>0) {
            indata[0] = (byte)(indata[0] | (byte)(0x20));
        }
        if ((_alarmData[0]&0x02)>0) {
            indata[0] = (byte)(indata[0] | (byte)(0x40));
        }
        if ((_alarmData[0]&0x01)>0) {
            indata[0] = (byte)(indata[0] | (byte)(0x80));
        }

        // Only the low four bits of byte 1 are mirrored, into its high four bits; its upper bits
        // are dropped.
        if ((_alarmData[1]&0x01)>0) {
            indata[1] = (byte)(indata[1] | (byte)(0x80));
        }
        if ((_alarmData[1]&0x02)>0) {
            indata[1] = (byte)(indata[1] | (byte)(0x40));
        }
        if ((_alarmData[1]&0x04)>0) {
            indata[1] = (byte)(indata[1] | (byte)(0x20));
        }
        if ((_alarmData[1]&0x08)>0) {
            indata[1] = (byte)(indata[1] | (byte)(0x10));
        }

        _alarmData = indata.clone();

        /*
            Hantera raising edge
         */
        byte[] temp = _alarmData.clone();
        for (int i=0; i < alarmHistoryValues.length; i++) {
            // A bit survives only if it is set now and was clear before; e.g. previous 0x01 and
            // new 0x03 give 0x02.
            _alarmData[i] =  (byte)((~alarmHistoryValues[i]) & _alarmData[i]);
        }
        alarmHistoryValues = temp.clone();

        /*
            Kontrollera DI-ingångarna och se om dom larmar:
         */
        byte[] digitalInputAlarms = new byte[digitalAlarmLevels.length];
        for (int i=0; i < digitalAlarmLevels.length; i++) {
            // A bit is set where the edge bit equals the level bit; e.g. level 0xFF and edge 0x02
            // give ~0xFD = 0x02.
            digitalInputAlarms[i] = (byte)~(_alarmData[i] ^ digitalAlarmLevels[i]);
        }

        int bitsLeftToCompare = digitalInputCount;
        int bytePos = 0;
        int bitPos = 128;
        int resultPosition = 0;
        int[] result = new int[digitalInputCount];
        int alarmsFound = 0;
        int alarmPos = 0;

        // Input index 0 is bit 0x80 of byte 0 and index 8 is bit 0x80 of byte 1; e.g. byte 0 equal
        // to 0x02 yields index 6.
        while (bitsLeftToCompare > 0) {
            byte byteToUse = digitalInputAlarms[bytePos];
            if ((byteToUse&(bitPos)) != 0){
                result[resultPosition++] = alarmPos;
                alarmsFound++;
            }
            bitPos >>= 1;
            if (bitPos == 0) {
                bytePos++;
                bitPos = 128;
            }
            bitsLeftToCompare -= 1;
            alarmPos++;
        }
        // Trimmed to the alarms found, so the array is empty when there are none.
        result = Arrays.copyOf(result, alarmsFound);

        return(result);
    }

    public void revertToPreviousAlarmdata() {
        logger.debug("Reverting to old alarmHistoryValues due to alarmhandling failed");
    }

    /**
     * Lowercase hex with a trailing space after each byte, e.g. {0x0A, 0xFF} gives "0a ff ".
     */
    String hexString(byte[] chars, int length) {
        logger.debug("hexString, length=" + length);
        StringBuffer output = new StringBuffer();
        for (int i=0; i < length; i++) {
            String part = byteToString(chars[i]);

            output.append(part + " ");
        }
        return(output.toString());
    }

    String byteToString(byte value) {
        // Masking with 0xFF keeps negative bytes to two digits; a single digit is padded with a
        // leading zero.
        String hex = Integer.toHexString(value & 0xFF);
        if (hex.length() == 1)
        {
            // could use a for loop, but we're only dealing with a single byte
            hex = "0" + hex;
        }
        return(hex);
    }

}
